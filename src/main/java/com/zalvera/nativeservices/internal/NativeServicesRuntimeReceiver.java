/*
 * Tracks the kind of the active network in one shared static field. Each broadcast recomputes it
 * from the active network's transports, and getNetworkType returns the latest value to any thread.
 */
package com.zalvera.nativeservices.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Registered at runtime by the start for connectivity changes; keeps the current network type.
 */
public class NativeServicesRuntimeReceiver extends BroadcastReceiver {
    /**
     * volatile so readers on other threads see the latest write; it stays "unknown" until the
     * first broadcast arrives.
     */
    private static volatile String networkType = "unknown";

    public static String getNetworkType() {
        return networkType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            networkType = "none";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            networkType = "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            networkType = "cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            networkType = "ethernet";
        } else {
            networkType = "other";
        }
    }
}
