/*
 * Holds one immutable console entry: its type byte, message and optional stack trace.
 */
package com.zalvera.nativeconsole.ui;

import android.text.TextUtils;

public class ConsoleLogEntry {
    public final byte type;
    public final String message;
    public final String stackTrace;

    public ConsoleLogEntry(byte type, String message, String trace) {
        this.type = type;
        this.message = message;
        this.stackTrace = trace;
    }

    public boolean hasStackTrace() {
        // A null or empty trace both count as having none.
        return !TextUtils.isEmpty(stackTrace);
    }
}
