/*
 * Watches a view's touch stream for one configured multi-finger swipe and notifies a listener when
 * it happens. ACTION_DOWN resets state. When the finger count reaches the gesture's count,
 * tracking starts from the fingers' average position. Each move projects the travel onto the
 * gesture's direction and fires once when the travel is long and straight enough. Lifting any
 * finger or cancelling stops tracking.
 */
package com.zalvera.nativeconsole.gestures;

import android.view.MotionEvent;
import android.view.View;

/**
 * Recognizes one swipe gesture: its number of fingers moving together in its direction for at
 * least minDistance pixels. It never consumes a touch, so the game view keeps getting them.
 */
public class GestureRecognizer implements View.OnTouchListener {

    public interface OnGestureListener {
        void onGesture(GestureRecognizer recognizer);
    }

    private final TouchMotion.Gesture mGesture;
    private final float mMinDistance;
    private OnGestureListener mListener;
    private boolean mTracking;
    /**
     * Stays true until the next ACTION_DOWN, so a gesture fires at most once per touch sequence.
     */
    private boolean mRecognized;
    private float mStartX;
    private float mStartY;

    public GestureRecognizer(TouchMotion.Gesture gesture, float minDistance) {
        mGesture = gesture;
        mMinDistance = minDistance;
    }

    public void setListener(OnGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // NONE has zero fingers and no direction, so it is never tracked.
        if (mGesture == TouchMotion.Gesture.NONE) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mRecognized = false;
                mTracking = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Tracking starts when the last finger of the gesture touches down; any other
                // finger count stops it until all fingers are lifted.
                mTracking = event.getPointerCount() == mGesture.fingers;
                // On POINTER_DOWN the pointer count already includes the new finger, so the start
                // point is the centroid of every finger now down.
                mStartX = averageX(event);
                mStartY = averageY(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && !mRecognized && event.getPointerCount() == mGesture.fingers) {
                    // The direction is a unit axis vector, so this is the signed travel along it.
                    // For SWIPE_DOWN (0, 1), moving the centroid from (100, 200) to (130, 420)
                    // gives along = 220.
                    float along = (averageX(event) - mStartX) * mGesture.directionX + (averageY(event) - mStartY) * mGesture.directionY;
                    // Travel perpendicular to the direction. In the same example it is |30 * 1| +
                    // |220 * 0| = 30.
                    float across = Math.abs((averageX(event) - mStartX) * mGesture.directionY) + Math.abs((averageY(event) - mStartY) * mGesture.directionX);
                    // Needs at least minDistance pixels along the direction and more travel along
                    // than across. 220 > 30 passes the straightness test, but at density 2.625 the
                    // factory's 100 dp becomes 262.5 px, so 220 is not yet enough.
                    if (along >= mMinDistance && along > across) {
                        mRecognized = true;
                        if (mListener != null) {
                            mListener.onGesture(this);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any lifted finger stops tracking. A later POINTER_DOWN that brings the count
                // back starts again from the new centroid.
                mTracking = false;
                break;
        }
        return false;
    }

    private static float averageX(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); ++i) sum += event.getX(i);
        // Every MotionEvent carries at least one pointer, so the division never has a zero
        // divisor.
        return sum / event.getPointerCount();
    }

    private static float averageY(MotionEvent event) {
        float sum = 0;
        for (int i = 0; i < event.getPointerCount(); ++i) sum += event.getY(i);
        return sum / event.getPointerCount();
    }
}
