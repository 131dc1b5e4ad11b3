package com.rentevex.android;

public final class RentevexConstants {

    private RentevexConstants() {
        // Throws so even reflective construction fails; the class only holds static constants.
        throw new UnsupportedOperationException("Only static instance");
    }

    /**
     * Key for client timestamp
     */
    public static final String PROPERTY_TIMESTAMP = "timestamp";
    /**
     * Key for user's local time
     */
    public static final String PROPERTY_USER_TIME = "userTime";
    /**
     * Identifier for all Android platforms
     */
    public static final String PLATFORM_ID = "Android";

    /*
     *  Connection timeout
     */
    public static final int HTTP_REQUEST_TIMEOUT = 30 * 1000;

}
