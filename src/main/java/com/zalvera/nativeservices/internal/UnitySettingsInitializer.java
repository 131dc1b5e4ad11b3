/*
 * Picks Unity graphics command-line flags such as -force-vulkan from embedded initialization data
 * by matching device, app and GPU conditions, and schedules a background job to download newer
 * settings. getUnityCmdArguments decides from the stored app version and attempt count whether to
 * run prepareSettings again. prepareSettings walks the graphics keys and calls checkCondition for
 * each, which may query Vulkan details once per process through getVulkanInfo. The chosen
 * arguments and an analytics record go to the Unity shared preferences. setupApplicationVersion
 * must run before checkCondition, because conditions read the static version fields it fills.
 */
package com.zalvera.nativeservices.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalvera.nativeservices.NativeJobService;
import com.zalvera.nativeservices.Utils;
import com.zalvera.nativeservices.glcheck.VulkanCheck;
import com.zalvera.nativeservices.glcheck.VulkanInfo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitySettingsInitializer {
    private static final String TAG = "UnitySettingsInitializer";
    /**
     * Filled by setupApplicationVersion; stays 0 until that succeeds.
     */
    private static int applicationVersionCode;
    /**
     * Holds the numeric form of the version name from convertVersionToInt, so "1.2.3" is stored as
     * 10203, not the text.
     */
    private static int applicationVersionName;
    /**
     * Volatile so the double-checked lazy load in getVulkanInfo publishes a fully built object to
     * other threads.
     */
    private static volatile VulkanInfo vulkanInfo;

    /**
     * Queues a download of remote settings; it returns without scheduling when the settings have
     * no URL, the URL is empty or is the literal text null.
     */
    public static void update(Context context) {
        if (isUnsupportedAndroid()) {
            return;
        }

        JSONObject jsonObject = Utils.getSettingsObject(context);
        if (!jsonObject.has("unityInitParamsUrl")) {
            return;
        }
        String unityInitParamsUrl = jsonObject.optString("unityInitParamsUrl");
        if (TextUtils.isEmpty(unityInitParamsUrl) || "null".equals(unityInitParamsUrl)) {
            return;
        }

        PersistableBundle extras = new PersistableBundle();
        extras.putString("downloadUrl", unityInitParamsUrl);

        // The fixed job id 1011 means a new call replaces any pending job with that id instead of
        // queuing a second one.
        JobInfo jobInfo = new JobInfo.Builder(1011,
                new ComponentName(context, NativeJobService.class))
                .setExtras(extras)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A missing scheduler service and a rejected job are both logged as a failure; nothing is
        // retried here.
        if (jobScheduler != null && jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
            Log.d(TAG, "Download init setting was scheduled");
        } else {
            Log.e(TAG, "Failed to start NativeJobService");
        }
    }

    /**
     * Prepares unity settings if needed and returns stored unity command line arguments.
     * @return unity command line arguments
     */
    public static String getUnityCmdArguments(Context context) {
        // Older Android versions always get forced GLES 3.0
        if (isUnsupportedAndroid()) {
            return "-force-gles30";
        }

        // Must precede the comparison below and checkCondition, which both read the static version
        // fields.
        setupApplicationVersion(context);

        SharedPreferences sharedPreferences = Utils.getUnitySharedPreferences(context);
        int storedAppVersion = sharedPreferences.getInt("com.zalvera.nativeservices.unity_settings_appver", 0);
        // On first launch the stored value is 0, so any nonzero version code counts as changed and
        // resets the attempt count.
        boolean isVersionChanged = storedAppVersion != applicationVersionCode;
        int initAttemptsCount = isVersionChanged ? 0 :
                sharedPreferences.getInt("com.zalvera.nativeservices.unity_settings_attempts", 0);

        // An attempt count of 1 to 3 means earlier runs ended in FALLBACK, so settings are
        // retried. Three fallbacks leave it at 1, 2 and 3, each rerun; a fourth leaves 4 and
        // reruns stop until the app version changes.
        if (isVersionChanged || initAttemptsCount > 0 && initAttemptsCount < 4) {
            JSONObject initData = Utils.getJsonObject(context,
                    "initialization_data");
            // With no embedded data nothing is written, and the method returns whatever arguments
            // were stored earlier, or "".
            if (initData != null) {
                try {
                    InitializationAnalytics analytics =
                            prepareSettings(initData, sharedPreferences);
                    if (analytics.space == InitializationAnalytics.Space.FALLBACK) {
                        initAttemptsCount++;
                    } else {
                        initAttemptsCount = 0;
                    }
                    // Written only after prepareSettings has saved the arguments. Any non-fallback
                    // result resets attempts to 0, so the next launch with the same version skips
                    // preparation.
                    sharedPreferences.edit()
                            .remove("com.zalvera.nativeservices.unity_settings_etag")
                            .putInt("com.zalvera.nativeservices.unity_settings_attempts", initAttemptsCount)
                            .putInt("com.zalvera.nativeservices.unity_settings_appver", applicationVersionCode)
                            .apply();
                    analytics.type = InitializationAnalytics.InitType.EMBEDDED;
                    analytics.attemptsCount = initAttemptsCount;
                    addInitAnalytics(context.getApplicationContext(), analytics);
                    Log.v(TAG, "Embedded settings applied");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse embedded settings", e);
                    addInitAnalytics(context.getApplicationContext(),
                            new InitializationAnalytics(InitializationAnalytics.InitType.EMBEDDED, e));
                }
            }
        }

        return Utils.getUnitySharedPreferences(context)
                .getString("com.zalvera.nativeservices.unity_cmd_arguments", "");
    }

    public static InitializationAnalytics prepareSettings(JSONObject initData, SharedPreferences sharedPreferences)
            throws JSONException {
        InitializationAnalytics analytics = new InitializationAnalytics();
        long startProcessingTime = System.currentTimeMillis();
        String settingsVersion = null;
        // Keys are tried in the object's iteration order, and the first whose condition matches
        // wins. Keys such as "default" or "fallback" map to no flag and are skipped.
        Iterator<String> keys = initData.keys();
        while (keys.hasNext()) {
            String version = keys.next();
            if (TextUtils.isEmpty(prepareUnityParam(version))) {
                continue;
            }
            try {
                if (checkCondition(initData.optJSONArray(version), analytics)) {
                    Log.d(TAG, "Settings applied for " + version);
                    settingsVersion = version;
                    analytics.space = InitializationAnalytics.Space.CONDITION;
                    break;
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to get vulkan info", e);
                if (initData.has("fallback")) {
                    settingsVersion = initData.optString("fallback", "");
                }
                Log.d(TAG, "Fallback settings " + settingsVersion + " applied due to error");
                analytics.space = InitializationAnalytics.Space.FALLBACK;
                analytics.error = e.getMessage();
                break;
            }
        }
        // This also runs when the error branch found no "fallback" key: default is used and space
        // becomes DEFAULT, while error keeps the message.
        if (settingsVersion == null) {
            settingsVersion = initData.optString("default", "");
            Log.d(TAG, "Use default settings " + settingsVersion);
            analytics.space = InitializationAnalytics.Space.DEFAULT;
        }
        // A name outside the known list yields "", so an unknown default stores empty arguments;
        // "gles30" gives "-force-gles30".
        String unityParams = prepareUnityParam(settingsVersion);
        Log.d(TAG, "Apply unity arguments: " + unityParams);
        analytics.unityArgs = unityParams;
        sharedPreferences.edit()
                .putString("com.zalvera.nativeservices.unity_cmd_arguments", unityParams)
                .apply();
        Log.d(TAG, "Unity command line arguments saved: " + unityParams);
        // Elapsed milliseconds narrowed to int for the analytics record.
        analytics.processingTime = (int) (System.currentTimeMillis() - startProcessingTime);
        return analytics;
    }

    public static void addInitAnalytics(Context context, InitializationAnalytics newInitAnalytics) {
        SharedPreferences sharedPreferences = Utils.getUnitySharedPreferences(context);
        String savedAnalyticsString = sharedPreferences.getString("com.zalvera.nativeservices.init_analytics", "[]");
        JSONArray savedAnalytics;
        try {
            // A corrupt stored string is replaced with an empty list rather than failing.
            savedAnalytics = new JSONArray(savedAnalyticsString);
        } catch (JSONException e) {
            Log.w(TAG, "Failed to deserialize saved initialization analytics. Ignore", e);
            savedAnalytics = new JSONArray();
        }
        // Drops the oldest record before appending, so a list of three stays at three.
        if (savedAnalytics.length() > 2) {
            savedAnalytics.remove(0);
        }
        savedAnalytics.put(newInitAnalytics.toJson());
        savedAnalyticsString = savedAnalytics.toString();
        sharedPreferences.edit().putString("com.zalvera.nativeservices.init_analytics", savedAnalyticsString).apply();
    }

    /**
     * Maps a graphics name to a Unity flag, or "" for any other text; callers use "" to mean not a
     * graphics key.
     */
    private static String prepareUnityParam(String param) {
        switch(param) {
            case "gles20":
            case "gles30":
            case "gles31":
            case "gles32":
            case "vulkan":
            case "gles":
            case "gles31aep":
                return "-force-" + param;
            default:
                return "";
        }
    }

    /**
     * Entries in the array are alternatives: the first object whose keys all hold returns true.
     * Within an object, keys are combined with AND and checking stops at the first false one. An
     * unrecognized key leaves the previous result as it was, so it fails when first but passes
     * after a true key.
     */
    private static boolean checkCondition(JSONArray condition, InitializationAnalytics analytics) {
        if (condition == null || condition.length() == 0)
            return false;
        for(int i = 0; i < condition.length(); i++) {
            JSONObject conditionObject = condition.optJSONObject(i);
            if (conditionObject == null)
                continue;
            StringBuilder usedCondition = new StringBuilder();
            // Model strings in conditions must use the form "maker,model", joined by a comma with
            // no space.
            String deviceModel = analytics.model = Build.MANUFACTURER + "," + Build.MODEL;
            analytics.appVersionCode = applicationVersionCode;
            analytics.appVersionName = applicationVersionName;
            boolean currentCondition = false;
            Iterator<String> keys = conditionObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = conditionObject.optString(key);
                usedCondition.append(";").append(key).append("=").append(value);
                switch (key) {
                    case "model":
                        currentCondition = deviceModel.equals(value);
                        analytics.addModelEquality(value, currentCondition);
                        break;
                    case "versionMin":
                        try {
                            // Both sides use the same scaling. Condition "1.2.3" becomes 10203, so
                            // app "1.3.0", or 10300, passes. A condition "1.2", or 102, compares
                            // against a value with fewer parts.
                            currentCondition = applicationVersionName >= convertVersionToInt(value);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Wrong number in condition " + value, e);
                            currentCondition = false;
                        }
                        break;
                    case "versionMax":
                        try {
                            currentCondition = applicationVersionName <= convertVersionToInt(value);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Wrong number in condition " + value, e);
                            currentCondition = false;
                        }
                        break;
                    case "androidSdk":
                        try {
                            int minSdk = Integer.parseInt(value);
                            // Treated as a minimum API level, not an exact match.
                            currentCondition = Build.VERSION.SDK_INT >= minSdk;
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Wrong number in condition " + value, e);
                            currentCondition = false;
                        }
                        break;
                    case "deviceId":
                        // The first GPU key triggers the Vulkan query; if it throws,
                        // prepareSettings switches to fallback.
                        String deviceId = Long.toString(getVulkanInfo().deviceId);
                        currentCondition = deviceId.equals(value);
                        analytics.deviceId = deviceId;
                        break;
                    case "vendorId":
                        String vendorId = Long.toString(getVulkanInfo().vendorId);
                        currentCondition = vendorId.equals(value);
                        analytics.vendorId = vendorId;
                        break;
                    case "driverVersion":
                        try {
                            long driverVersion = getVulkanInfo().driverVersion;
                            // Parsed as int, so a value above Integer.MAX_VALUE fails to parse and
                            // the condition is false.
                            int minDriverVersion = Integer.parseInt(value);
                            currentCondition = driverVersion >= minDriverVersion;
                            analytics.driverVersion = driverVersion;
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Wrong number in condition " + value, e);
                            currentCondition = false;
                        }
                        break;
                    case "gpuName":
                        final String gpuName = getVulkanInfo().deviceName;
                        // An empty condition value never matches, even when the GPU name is empty
                        // too.
                        currentCondition = !TextUtils.isEmpty(value) && value.equals(gpuName);
                        analytics.gpuName = gpuName;
                        break;
                }
                if (!currentCondition) {
                    break;
                }
            }
            // Reads the field directly, so GPU details reach analytics whenever any call loaded
            // them, without starting a new query.
            if (vulkanInfo != null) {
                analytics.vendorId = Long.toString(vulkanInfo.vendorId);
                analytics.deviceId = Long.toString(vulkanInfo.deviceId);
                analytics.driverVersion = vulkanInfo.driverVersion;
                analytics.gpuName = vulkanInfo.deviceName;
            }
            if (currentCondition) {
                Log.d(TAG, "Condition is matched: " + conditionObject);
                // Safe to strip because a true result needs at least one evaluated key, so the
                // builder starts with ';'.
                analytics.conditionMatched = usedCondition.substring(1); // Strip first ';'
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the Vulkan details at most once on success. If VulkanCheck.getInfo throws, the field
     * stays null and the next call tries again.
     */
    private static VulkanInfo getVulkanInfo() {
        if (vulkanInfo == null) {
            synchronized (VulkanInfo.class) {
                if (vulkanInfo == null) {
                    vulkanInfo = VulkanCheck.getInfo();
                }
            }
        }
        return vulkanInfo;
    }

    private static void setupApplicationVersion(Context context) {
        try {
            // Queries this app's own package; on NameNotFoundException both version fields keep
            // their previous values.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0
            );
            applicationVersionCode = packageInfo.versionCode;
            applicationVersionName = convertVersionToInt(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get application version", e);
        }
    }

    // On a malformed part the value accumulated so far is returned
    private static int convertVersionToInt(String version) {
        // Each dot-separated part shifts the total by two decimal digits: "2.5.13" gives 20513.
        // "1.2-beta" fails on the second part and returns 1. A part of 100 or more spills into the
        // next part's digits.
        int versionNumber = 0;
        if (!TextUtils.isEmpty(version)) {
            String[] versionParts = version.split("\\.");
            try {
                for (String versionPart : versionParts) {
                    versionNumber = 100 * versionNumber + Integer.parseInt(versionPart);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed to parse version name " + version);
            }
        }
        return versionNumber;
    }

    /** Returns true if the Android version is not supported (API 27 and below) */
    private static Boolean isUnsupportedAndroid() {
        // Both public entry points use this check: update does nothing and getUnityCmdArguments
        // always returns "-force-gles30".
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1;
    }
}
