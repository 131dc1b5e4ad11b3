package com.zalvera.nativeconsole.ui;

import android.view.View;

import java.util.Objects;

public final class UIUtils {
    private UIUtils() {
    }

    /**
     * A missing view is a broken layout, so it fails here with the id rather than later.
     */
    public static View findViewById(View root, int id) {
        return Objects.requireNonNull(root.findViewById(id), "View not found: 0x" + Integer.toHexString(id));
    }
}
