package com.zalvera.nativeconsole;

/**
 * Unity's log types: 0 Error, 1 Assert, 2 Warning, 3 Log, 4 Exception.
 */
public final class ConsoleLogType {
    private ConsoleLogType() {
    }

    public static boolean isErrorType(byte type) {
        return type == 0 || type == 1 || type == 4;
    }
}
