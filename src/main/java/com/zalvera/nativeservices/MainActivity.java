/*
 * Launches the game through Unity's activity and adds this plugin's start-up steps. Lifecycle
 * callbacks and a connectivity receiver are attached before Unity starts, and both are detached on
 * destroy. Plugin command-line arguments are appended to Unity's own. Settings, StrictMode and
 * refresh rate are handled after Unity's own lifecycle steps.
 */
package com.zalvera.nativeservices;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;
import com.zalvera.nativeservices.internal.UnitySettingsInitializer;

/**
 * The launcher: Unity's activity with this plugin's start-up joined in.
 */
public class MainActivity extends UnityPlayerActivity {
    private final ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener();
    private final NativeServicesRuntimeReceiver runtimeReceiver = new NativeServicesRuntimeReceiver();

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        String arguments = UnitySettingsInitializer.getUnityCmdArguments(this);
        // A null or empty cmdLine yields only the plugin arguments; otherwise they follow after a
        // single space.
        return TextUtils.isEmpty(cmdLine) ? arguments : cmdLine + " " + arguments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so both already hold this activity's facts when Unity
        // starts.
        getApplication().registerActivityLifecycleCallbacks(lifecycleListener);
        // registerReceiver returns the current sticky connectivity broadcast, if any. Passing it
        // straight to onReceive handles the present state without waiting for a change.
        runtimeReceiver.onReceive(this, registerReceiver(runtimeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)));
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, once Unity's activity is set up.
        UnitySettingsInitializer.update(this);
        Utils.tryEnableStrictMode(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume on every resume, not just the first.
        Utils.restoreRefreshRate(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver and callbacks registered in onCreate are removed before the activity is
        // torn down.
        unregisterReceiver(runtimeReceiver);
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleListener);
        super.onDestroy();
    }
}
