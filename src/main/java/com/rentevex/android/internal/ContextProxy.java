package com.rentevex.android.internal;

import android.content.Context;

/**
 * The one thing the upload reads of the app.
 */
public final class ContextProxy {
    private final Context context;

    public ContextProxy(Context context) {
        this.context = context;
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}
