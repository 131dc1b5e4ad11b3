package com.rentevex.android;

@SuppressWarnings("unused")
public final class R {
    private R() {
    }

    public static final class string {
        public static int RuStore = 0x7f130006;
        public static int fbcloud = 0x7f130195;

        private string() {
        }
    }
}
