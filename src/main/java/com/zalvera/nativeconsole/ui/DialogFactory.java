/*
 * Builds the details dialog for one console entry, titled by the name of its type.
 */
package com.zalvera.nativeconsole.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class DialogFactory {
    private static final String[] TYPE_NAMES = {"Error", "Assert", "Warning", "Log", "Exception"};

    private DialogFactory() {
    }

    /**
     * Shows the whole message and, when there is one, the stack trace.
     */
    public static Dialog createLogDetailsDialog(Context context, ConsoleLogEntry entry) {
        // Indexes the names by the type byte. The range check sends negative or out-of-range
        // bytes, such as 5 or -1, to "Log" instead of throwing.
        String title = entry.type >= 0 && entry.type < TYPE_NAMES.length ? TYPE_NAMES[entry.type] : "Log";
        String text = entry.hasStackTrace() ? entry.message + "\n\n" + entry.stackTrace : entry.message;
        // The dialog is only created, so the caller must show it. The OK button has no listener
        // and just dismisses it.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
