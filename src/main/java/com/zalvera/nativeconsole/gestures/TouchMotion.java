package com.zalvera.nativeconsole.gestures;

public final class TouchMotion {
    private TouchMotion() {
    }

    /**
     * A swipe of a number of fingers in a direction; x grows to the right and y downwards.
     */
    public enum Gesture {
        NONE(0, 0, 0),
        TWO_FINGERS_SWIPE_DOWN(2, 0, 1),
        TWO_FINGERS_SWIPE_UP(2, 0, -1),
        TWO_FINGERS_SWIPE_LEFT(2, -1, 0),
        TWO_FINGERS_SWIPE_RIGHT(2, 1, 0),
        THREE_FINGERS_SWIPE_DOWN(3, 0, 1),
        THREE_FINGERS_SWIPE_UP(3, 0, -1),
        THREE_FINGERS_SWIPE_LEFT(3, -1, 0),
        THREE_FINGERS_SWIPE_RIGHT(3, 1, 0);

        public final int fingers;
        public final int directionX;
        public final int directionY;

        Gesture(int fingers, int directionX, int directionY) {
            this.fingers = fingers;
            this.directionX = directionX;
            this.directionY = directionY;
        }
    }
}
