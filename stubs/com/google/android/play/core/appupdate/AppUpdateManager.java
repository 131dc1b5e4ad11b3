package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Stand-in for the Play Store's in-app update (the served library needs the Play Store app). The
 * store offers no update until a test's own setOffer call says what it offers and how the update
 * flow ends.
 */
public final class AppUpdateManager {
    private static Task<AppUpdateInfo> offer;
    private static Task<Integer> flowResult;

    AppUpdateManager() {
    }

    public static void setOffer(Task<AppUpdateInfo> info, Task<Integer> result) {
        offer = info;
        flowResult = result;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return offer != null ? offer : Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    public Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options) {
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE || !info.isUpdateTypeAllowed(options.appUpdateType)) {
            return Tasks.forException(new IllegalStateException("Update type not allowed"));
        }
        return flowResult != null ? flowResult : Tasks.forResult(Activity.RESULT_CANCELED);
    }
}
