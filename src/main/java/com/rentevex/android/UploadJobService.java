/*
 * Runs a background upload as a scheduled job. Token, platform, store and URL come from the job
 * extras, and UploadCacheTask.uploadWithContext runs on a single-thread executor, which calls
 * jobFinished when it returns. A NetworkError result asks the scheduler to retry. isSuccessful is
 * shared between the worker thread and onStopJob, which uses it to decide whether a stopped job
 * should be rescheduled.
 */
package com.rentevex.android;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.text.TextUtils;
import android.util.Log;

import com.rentevex.android.internal.ContextProxy;
import com.rentevex.android.internal.UploadCacheTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class UploadJobService extends JobService {

    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the executor thread writes it while onStopJob reads it on the calling
     * thread.
     */
    private volatile boolean isSuccessful;

    @Override
    public boolean onStartJob(final JobParameters params) {
        if (params.getExtras().containsKey(EXTRA_PARAMS_TOKEN)) {
            final String token = params.getExtras().getString(EXTRA_PARAMS_TOKEN);
            final String platform = params.getExtras().getString(EXTRA_PARAMS_PLATFORM);
            final String store = params.getExtras().getString(EXTRA_PARAMS_STORE);
            final String url = params.getExtras().getString(EXTRA_PARAMS_URL);

            // onStopJob shuts the executor down, so a later job on the same service gets a new one.
            if (executorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor();
            }

            if (!TextUtils.isEmpty(token)) {
                try {
                    // Until this upload ends, a stop asks for a reschedule.
                    isSuccessful = false;
                    executorService.execute(() -> {
                        final UploadCacheTask.UploadStatus status = UploadCacheTask.uploadWithContext(new ContextProxy(getBaseContext()), token, platform, store, url);

                        // Only a network error counts as a failure, so other statuses finish the
                        // job without retry.
                        isSuccessful = status != UploadCacheTask.UploadStatus.NetworkError;
                        jobFinished(params, !isSuccessful);
                    });

                    // Returning true keeps the job running until the worker calls jobFinished.
                    return true;
                } catch (RejectedExecutionException wasShutdown) {
                    Log.w("RenteVex Upload", "Executor was shutdown");
                    return false;
                }
            }
        }

        // With no token, or an empty one, the job ends at once and a later stop asks for no
        // reschedule.
        isSuccessful = true;
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        executorService.shutdown();

        // True means reschedule, which happens unless the upload already finished without a
        // network error.
        return !isSuccessful;
    }

    @Override
    public void onDestroy() {
        executorService.shutdown();
        super.onDestroy();
    }

    public static final String EXTRA_PARAMS_TOKEN = "rentevexToken";
    public static final String EXTRA_PARAMS_PLATFORM = "rentevexPlatform";
    public static final String EXTRA_PARAMS_STORE = "rentevexStore";
    public static final String EXTRA_PARAMS_URL = "rentevexUrl";
}
