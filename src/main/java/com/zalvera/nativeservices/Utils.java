/*
 * Gathers device, session and launch data for the Unity side and drives Android features such as
 * toasts, pointer capture and icons, email, Play review and in-app update flows, StrictMode and
 * display refresh rate. Nearly every public method reads UnityPlayer.currentActivity and returns
 * null, zero, false or an error callback when it is absent. UI work is posted with runOnUiThread,
 * so methods that return a boolean report only that the work was queued. Results go back as JSON
 * strings, flat arrays or CallbackData passed through CoreUtils. The one mutable field,
 * lastRefreshRate, is written by setDisplayRefreshRate and read by restoreRefreshRate so that a
 * chosen rate can be applied again later.
 */
package com.zalvera.nativeservices;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.zalvera.nativeservices.internal.ActivityLifecycleListener;
import com.zalvera.nativeservices.internal.NativeServicesRuntimeReceiver;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	private static final int APP_UPDATE_REQUEST_CODE = 1001;

	/**
	 * Last rate passed to setDisplayRefreshRate once the surface accepted it. The value -1 means
	 * no rate has been set, and restoreRefreshRate then does nothing.
	 */
	private static int lastRefreshRate = -1;

	/**
	 * Throwing here also blocks creating an instance through reflection; the class has only static
	 * members.
	 */
	private Utils() {
		throw new UnsupportedOperationException("Only static usage");
	}

	/**
	 * The format goes through MessageFormat, so placeholders are written {0}, {1} and so on.
	 * Single quotes and braces in the format are read as syntax, even when no params are given.
	 */
	public static void logE(String format, Object... params) {
		String message = MessageFormat.format(format, params);

		CoreUtils.sendUnityMessage("OnError", message);
	}

	/**
	 * Posted to the UI thread because a Toast has to be created on a thread with a Looper.
	 */
	public static void showToast(final String message) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Flattens the launch intent into alternating key and value entries, so each even index holds
	 * a key and the next index holds its value, for example action, its value, launchUri, its
	 * value. Returns null when there is no activity or no intent. Extras with an empty key or a
	 * null value are dropped, and the other extra values keep their Java types.
	 */
	public static Object[] getLaunchIntent() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity != null) {
			Intent intent = activity.getIntent();
			if (intent == null) {
				return null;
			}

			List<Object> array = new ArrayList<>();

			//put deep link and action to start
			if (!TextUtils.isEmpty(intent.getAction())) {
				array.add("action");
				array.add(intent.getAction());
			}
			// The URI is stored in full through toString, so any query parameters of a deep link
			// are kept.
			Uri data = intent.getData();
			if (data != null) {
				//important key. do not modify
				array.add("launchUri");
				array.add(data.toString());
			}

			//put extra data from intent
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// An extra whose key is also action or launchUri is appended a second time, so the
				// same key can appear twice in the array.
				for (String key : bundle.keySet()) {
					Object value = bundle.get(key);
					if (!TextUtils.isEmpty(key) && value != null) {
						array.add(key);
						array.add(value);
					}
				}
			}
			return array.toArray();
		}
		return null;
	}

	/**
	 * Builds one JSON snapshot of device, display, input and storage state, and returns null
	 * without an activity. A JSONException stops filling at that point, but the partly filled
	 * object is still returned as a string.
	 */
	public static String getSessionInfo() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return null;
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
			obj.put("osVersion", Build.VERSION.RELEASE);
			// When this service is null, the networkOperator key is left out.
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				obj.put("networkOperator", telephonyManager.getNetworkOperatorName());
			}
			// Read first because its fields feed the nested safeInset object. RectF width is right
			// minus left, so left 0 and right 1080 give width 1080.
			RectF safeInset = ActivityLifecycleListener.getSafeInset();

			obj.put("startTime", ActivityLifecycleListener.getApplicationStartTime());
			obj.put("lifeTime", ActivityLifecycleListener.getApplicationLifeTime());
			obj.put("networkType", NativeServicesRuntimeReceiver.getNetworkType());
			obj.put("libVersion", "4.6.14");
			obj.put("displayMetrics", new JSONObject()
					.put("width", ActivityLifecycleListener.getWindowWidth())
					.put("height", ActivityLifecycleListener.getWindowHeight())
					.put("displayWidth", ActivityLifecycleListener.getDisplayWidth())
					.put("displayHeight", ActivityLifecycleListener.getDisplayHeight())
					.put("density", ActivityLifecycleListener.getDisplayDensity())
					.put("physicalDpi", ActivityLifecycleListener.getDisplayPhysicalDpi())
					.put("safeInset", new JSONObject()
							.put("left", safeInset.left)
							.put("top", safeInset.top)
							.put("width", safeInset.width())
							.put("height", safeInset.height())
					)
			);
			obj.put("inMultiWindowMode", activity.isInMultiWindowMode());
			Configuration configuration = activity.getResources().getConfiguration();
			// True only for a hardware QWERTY keyboard that is currently exposed; the same
			// keyboard while hidden gives false.
			obj.put("hasQwertyKeyboard",
					configuration.keyboard == Configuration.KEYBOARD_QWERTY &&
							configuration.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
			// Pointer capture needs API 26 (O). Older devices and a missing content view both
			// report false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.findViewById(android.R.id.content) != null) {
				obj.put("pointerCaptured", activity.findViewById(android.R.id.content).hasPointerCapture());
			}
			else {
				obj.put("pointerCaptured", false);
			}
			// Uses the same directory choice as getFreeDiskSpace. When it returns null, totalSpace
			// and freeSpace are left out.
			File directoryStorage = getDefaultStorage(activity);
			if (directoryStorage != null) {
				StatFs statFs = new StatFs(directoryStorage.getAbsolutePath());
				obj.put("totalSpace", statFs.getTotalBytes());
				obj.put("freeSpace", statFs.getFreeBytes());
			}

			obj.put("country", Locale.getDefault().getCountry());
			// The value is the preference key name itself, not a stored setting.
			obj.put("initAnalyticsPrefsKey", "com.zalvera.nativeservices.init_analytics");
		} catch (JSONException e) {
			Log.e(TAG, "Json serialization error on getting session info", e);
		}

		return obj.toString();
	}

	/**
	 * Opens this app's notification settings page on API 26 and above; on older versions the
	 * posted runnable does nothing.
	 */
	public static void showNotificationSettings() {
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
					activity.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Copies only top-level scalar values into a Bundle under the same keys; nested arrays, nested
	 * objects and JSON null are skipped. Returns null for null or empty input, and an empty Bundle
	 * when the text can't be parsed as a JSON object.
	 */
	public static Bundle jsonToBundle(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}

		Bundle bundle = new Bundle();
		try {
			JSONObject obj = new JSONObject(json);

			for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// The parser returns whole numbers as Integer when they fit and as Long otherwise,
				// and decimals as Double. For example, 5 becomes an int entry, 5000000000 a long
				// entry and 1.5 a double.
				Object value = obj.opt(key);
				if (value instanceof String) {
					bundle.putString(key, (String) value);
				} else if (value instanceof Boolean) {
					bundle.putBoolean(key, (boolean) value);
				} else if (value instanceof Long) {
					bundle.putLong(key, (long) value);
				} else if (value instanceof Integer) {
					bundle.putInt(key, (int) value);
				} else if (value instanceof Double) {
					//we don't support inf or nan in float or double
					bundle.putDouble(key, Double.isInfinite((Double) value) || Double.isNaN((Double) value) ? 0 : (double) value);
				} else if (value instanceof Float) {
					bundle.putFloat(key, Float.isInfinite((Float) value) || Float.isNaN((Float) value) ? 0 : (float) value);
				}
				//JSONArray and JSONObject is not supported
			}
		} catch (JSONException e) {
			Log.e(TAG, "Json deserialization error on converting to bundle", e);
		}

		return bundle;
	}

	/**
	 * Returns false below API 26 or without an activity. True means only that the request was
	 * posted, and a missing content view turns it into a no-op.
	 */
	public static boolean setPointerCapture(final boolean isCapture) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return false;
		}

		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return false;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = activity.findViewById(android.R.id.content);
				if (view != null) {
					if (isCapture) {
						view.requestPointerCapture();
					}
					else {
						view.releasePointerCapture();
					}
				}
			}
		});

		return true;
	}

	/**
	 * A negative icon hides the pointer. Any other value is passed to PointerIcon.getSystemIcon as
	 * a type constant such as PointerIcon.TYPE_HAND. True means only that the change was posted.
	 */
	public static boolean setPointerIcon(final int icon) {
		final Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return false;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = activity.findViewById(android.R.id.content);
				if (view != null) {
					if (icon < 0) {
						//an empty 1x1 bitmap hides the pointer
						Bitmap bitmap = Bitmap.createBitmap(1 , 1, Bitmap.Config.ARGB_8888);
						view.setPointerIcon(PointerIcon.create(bitmap , 0f, 0f));
					}
					else {
						view.setPointerIcon(PointerIcon.getSystemIcon(activity, icon));
					}
				}
			}
		});

		return true;
	}

	/**
	 * The mailto URI is built by plain concatenation, so the address is used exactly as given. The
	 * chooser wraps the intent, and ActivityNotFoundException is reported through logE instead of
	 * being thrown.
	 */
	public static void sendEMail(String address, String subject, String body) {
		final Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					activity.startActivity(Intent.createChooser(intent, activity.getString(android.R.string.untitled)));
				} catch (ActivityNotFoundException e) {
					Utils.logE("No email clients installed");
				}
			}
		});
	}

	/**
	 * Reads the long stored under the notification show-time key in the default preferences. Gives
	 * 0 when there is no activity or no value has been stored.
	 */
	public static long getNotificationShowTime() {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return 0;
		}
		return PreferenceManager.getDefaultSharedPreferences(activity)
				.getLong("com.zalvera.nativeservices.notification_show_time", 0);
	}

	/**
	 * Runs the two Play review steps in order: requestReviewFlow gets a ReviewInfo, and
	 * launchReviewFlow then uses it. Early failures call the action directly on the calling
	 * thread, while task results go through CoreUtils.performUnityAction.
	 */
	public static void requestReview(final UnityAction action) {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			action.invoke(CallbackData.createStatusError("Activity not found"));
			return;
		}

		ReviewManager manager = ReviewManagerFactory.create(activity);
		if (manager == null) {
			action.invoke(CallbackData.createStatusError("Review manager can't be created"));
			return;
		}

		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(requestTask -> {
			if (requestTask.isSuccessful()) {
				// The ReviewInfo from the finished request is passed straight into the launch.
				// Success of the launch task only reports that the flow ended, not whether a
				// review was left.
				Task<Void> launchFlow = manager.launchReviewFlow(activity, requestTask.getResult());
				launchFlow.addOnCompleteListener(launchTask -> {
					if (launchTask.isSuccessful()) {
						CoreUtils.performUnityAction(action, CallbackData.createStatusSuccess());
					}
					else {
						CoreUtils.performUnityAction(action, CallbackData.createStatusError(launchTask.getException().getMessage()));
					}
				});
			}
			else {
				CoreUtils.performUnityAction(action, CallbackData.createStatusError(requestTask.getException().getMessage()));
			}
		});
	}

	/**
	 * Asks Play for update info and starts an IMMEDIATE update flow only when an update is
	 * available and that type is allowed. Manager creation failures invoke the action at once.
	 */
	public static void requestUpdate(final UnityAction action) {
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			action.invoke(CallbackData.createStatusError("Activity not found"));
			return;
		}

		AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
		if (manager == null) {
			action.invoke(CallbackData.createStatusError("App update manager can't be created"));
			return;
		}

		manager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo info) -> {
			if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
				if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
					manager.startUpdateFlow(info,
									activity,
									AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
							.addOnSuccessListener(resultCode -> {
								if (resultCode == Activity.RESULT_OK) {
									CoreUtils.performUnityAction(action, CallbackData.createStatusSuccess());
								}
								else {
									CoreUtils.performUnityAction(action, CallbackData.createStatusError("Update failed with status " + resultCode));
								}
							}).addOnFailureListener(e -> {
						CoreUtils.performUnityAction(action, CallbackData.createStatusError(e.getMessage()));
					});
				} else {
					CoreUtils.performUnityAction(action, CallbackData.createStatusError("Update flow denied"));
				}
			}
			else {
				// No available update is reported as a plain JSON object with Success false, which
				// is not the error status used for real failures.
				try {
					CoreUtils.performUnityAction(action, new JSONObject().put("Success", false));
				} catch (JSONException e) {
					logE("Request update json error " + e.getMessage());
					CoreUtils.performUnityAction(action, CallbackData.createStatusError(e.getMessage()));
				}
			}
		}).addOnFailureListener(e -> {
			CoreUtils.performUnityAction(action, CallbackData.createStatusError(e.getMessage()));
		});
	}

	/**
	 * Returns approximate free space available for application.
	 */
	public static long getFreeDiskSpace() {
		// Reports free bytes on external storage when it is mounted and on internal storage
		// otherwise. A result of 0 can mean either no activity or no directory.
		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) {
			return 0;
		}

		File storage = getDefaultStorage(activity);
		if (storage == null) {
			return 0;
		}

		return new StatFs(storage.getAbsolutePath()).getFreeBytes();
	}

	/**
	 * Returns total, available and used bytes as JSON, where used is total minus available; for
	 * example, 4000 and 1500 give 2500.
	 */
	public static String getMemoryInfo() {
		Activity unityActivity = UnityPlayer.currentActivity;
		if (unityActivity == null) {
			Log.e(TAG, "Unity activity not found");
			return null;
		}

		ActivityManager activityManager = (ActivityManager) unityActivity.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			Log.e(TAG, "Activity manager not found");
			return null;
		}

		JSONObject json = new JSONObject();
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		try {
			json.put("total", memoryInfo.totalMem);
			json.put("available", memoryInfo.availMem);
			json.put("used", memoryInfo.totalMem - memoryInfo.availMem);

			return json.toString();
		} catch (JSONException e) {
			Log.e(TAG, "Failed to serialize memory info", e);
			return null;
		}
	}

	/**
	 * Sets and stores policy flags for StrictMode.
	 * @param flags Bit 0x1 enables the thread policy, bit 0x10 enables the VM policy.
	 */
	public static void setStrictMode(int flags) {
		// The editor's apply updates the in-memory preferences at once, so tryEnableStrictMode
		// below already reads the new flags before they reach disk.
		Activity activity = UnityPlayer.currentActivity;
		SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putInt(activity.getString(R.string.com_zalvera_strict_mode_value), flags);
		editor.apply();
		tryEnableStrictMode(activity);
	}

	/**
	 * Activity-scoped preferences are kept per activity class, so another activity reads its own
	 * value. The default 0 enables no policy.
	 */
	public static int getStrictMode(Activity activity) {
		return activity.getPreferences(Context.MODE_PRIVATE).getInt(
				activity.getString(R.string.com_zalvera_strict_mode_value),
				0
		);
	}

	/**
	 * Tries to load last stored StrictMode flags and setup it.
	 * Applies only to debuggable builds; does nothing otherwise.
	 */
	public static void tryEnableStrictMode(Activity activity) {
		// Non-debuggable builds skip both policies whatever flags are stored. The two bits are
		// checked separately: 0x11 turns on both policies and 0x10 only the VM policy. A policy is
		// only ever set here, never reset, so clearing a bit does not turn off a policy that is
		// already running.
		if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			int flags = getStrictMode(activity);
			if ((flags & 0x1) == 0x1) {
				Log.e(TAG, "Run thread policy");
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
														   .detectAll()
														   .penaltyLog()
														   .penaltyDialog()
														   .build());
			}
			if ((flags & 0x10) == 0x10) {
				Log.e(TAG, "Run vm policy");
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
													  .detectAll()
													  .penaltyLog()
													  .penaltyDropBox()
													  .build());
			}
		}
	}

	/**
	 * Falls back to an empty object when the native_data asset is missing, unreadable or not valid
	 * JSON, so callers always get an object.
	 */
	public static JSONObject getSettingsObject(Context context) {
		JSONObject json = getJsonObject(context, "native_data");
		return json == null ? new JSONObject() : json;
	}

	/**
	 * Reads the whole asset into a buffer sized by available() and parses it as a UTF-8 JSON
	 * object. Returns null when the asset can't be opened, is empty or isn't valid JSON. An opened
	 * stream is closed in the finally block.
	 */
	public static JSONObject getJsonObject(Context context, String name) {
		AssetManager assetManager = context.getAssets();

		InputStream is = null;
		try {
			is = assetManager.open(name);
			byte[] tmp = new byte[is.available()];
			int size = is.read(tmp);
			// An empty asset gives a zero-length buffer and a size of 0, so the method returns
			// null without calling the parser.
			if (size > 0) {
				String json = new String(tmp, StandardCharsets.UTF_8);
				return new JSONObject(json);
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to load embedded data due to I/O error", e);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to load embedded data due to wrong json format", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * The package name plus _preferences is the file name PreferenceManager uses for default
	 * preferences, so both read the same data.
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return getSharedPreferences(context, context.getPackageName() + "_preferences");
	}

	/**
	 * Opens the private preferences file named after the package plus .v2.playerprefs.
	 */
	public static SharedPreferences getUnitySharedPreferences(Context context) {
		return getSharedPreferences(context, context.getPackageName() + ".v2.playerprefs");
	}

	private static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Chooses the app-specific external files directory when external storage is mounted, and the
	 * internal files directory otherwise. getExternalFilesDir can still return null, and callers
	 * treat that as no storage.
	 */
	private static File getDefaultStorage(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return context.getExternalFilesDir(null);
		} else {
			return context.getFilesDir();
		}
	}

	/**
	 * Returns a manifest meta-data entry as text; for example, an integer entry 5 gives "5" and a
	 * boolean true gives "true". Returns null when the key is absent. Any exception, including a
	 * null activity or a null meta-data bundle, is logged and also gives null.
	 */
	public static String getMetaValue(String key) {
		try {
			Activity activity = UnityPlayer.currentActivity;
			PackageManager manager = activity.getPackageManager();
			ApplicationInfo application = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			return (application.metaData.containsKey(key)) ? String.valueOf(application.metaData.get(key)) : null;
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to get meta value", e);
			return null;
		}
	}

	/**
	 * Surface.setFrameRate needs API 30 (R). The method returns quietly when the surface view is
	 * absent or its surface is not valid yet, and lastRefreshRate then keeps its old value. The
	 * rate is a hint with default compatibility, so the system may choose another mode.
	 */
	public static void setDisplayRefreshRate(Activity activity, int refreshRate) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
		    return;
		}
		SurfaceView surfaceView = getUnitySurfaceView(activity);
		if (surfaceView == null) {
			return;
		}
		Surface surface = surfaceView.getHolder().getSurface();
		if (!surface.isValid()) {
			return;
		}

		surface.setFrameRate(refreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
		lastRefreshRate = refreshRate;
	}

	/**
	 * Returns null below API 30, without the surface view, or when the view is not attached to a
	 * display. Rates are rounded to whole numbers, so a current rate of 59.94 is reported as 60.
	 */
	public static String getCurrentDisplayRefreshRate(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return null;
		}
		SurfaceView surfaceView = getUnitySurfaceView(activity);
		if (surfaceView == null) {
			return null;
		}
		Display display = surfaceView.getDisplay();
		if (display == null) {
			return null;
		}

		JSONObject info = new JSONObject();
		Display.Mode[] modes = display.getSupportedModes();
		JSONArray refreshRates = new JSONArray();
		try {
			info.put("Current", Math.round(display.getRefreshRate()));
			// distinct runs on the raw float rates before rounding. Modes that differ only in
			// resolution collapse into one entry, but rates of 59.94 and 60.0 both stay and both
			// appear as 60 in Supported.
			for (Object mode : Arrays.stream(modes).map(Display.Mode::getRefreshRate).distinct().toArray()) {
				refreshRates.put(Math.round((Float)mode));
			}
			info.put("Supported", refreshRates);
		}
		catch (JSONException e) {
			Log.e(TAG, "Failed to serialize refresh rate info", e);
			return null;
		}

		return info.toString();
	}

	/**
	 * Applies the last accepted rate again, and does nothing until setDisplayRefreshRate has
	 * succeeded once.
	 */
	public static void restoreRefreshRate(Activity activity) {
		if (lastRefreshRate != -1) {
			setDisplayRefreshRate(activity, lastRefreshRate);
		}
	}

	/**
	 * The view id is looked up by name at run time, so no compile-time R entry is needed.
	 * getIdentifier returns 0 for an unknown name, and the warning then shows id = 0.
	 */
	private static SurfaceView getUnitySurfaceView(Activity activity) {
		int id = activity.getResources().getIdentifier("unitySurfaceView", "id", activity.getPackageName());
		SurfaceView surfaceView = activity.findViewById(id);
		if (surfaceView == null) {
			Log.w(TAG, "Can't find SurfaceView with id = " + id);
		}
		return surfaceView;
	}
}
