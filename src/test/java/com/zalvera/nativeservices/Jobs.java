/*
 * Lets tests build JobParameters with chosen extras and run a JobService's job until it finishes
 * under Robolectric.
 */
package com.zalvera.nativeservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.lang.reflect.Constructor;

/** Runs a JobService's job as the JobScheduler does. */
public final class Jobs {
    private Jobs() {
    }

    /** JobParameters' constructor is hidden: the one taking the extras is picked by reflection. */
    public static JobParameters params(int jobId, PersistableBundle extras) throws Exception {
        // Uses the first declared constructor that has a PersistableBundle parameter. The first
        // int gets jobId, later ints 0, booleans false, and any other parameter stays null.
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean hasExtras = false;
            boolean idSet = false;
            for (int i = 0; i < types.length; ++i) {
                if (types[i] == PersistableBundle.class) {
                    args[i] = extras;
                    hasExtras = true;
                } else if (types[i] == int.class) {
                    // For example, with two int parameters and jobId 1, the first gets 1 and the
                    // second 0.
                    args[i] = idSet ? 0 : jobId;
                    idSet = true;
                } else if (types[i] == boolean.class) {
                    args[i] = false;
                }
            }
            if (hasExtras) {
                constructor.setAccessible(true);
                return (JobParameters) constructor.newInstance(args);
            }
        }
        throw new IllegalStateException("No JobParameters constructor takes extras");
    }

    /** Starts the job and waits until it is finished; returns what onStartJob said. */
    public static boolean run(JobService service, JobParameters params) throws InterruptedException {
        boolean started = service.onStartJob(params);
        // Polls every 20 ms up to 500 times, about 10 s, until the shadow reports the job
        // finished; a false onStartJob skips the wait. The returned value does not tell whether
        // the job finished in time.
        for (int i = 0; started && i < 500 && !shadowOf(service).getIsJobFinished(); ++i) {
            Thread.sleep(20);
        }
        return started;
    }
}
