/*
 * Cancels the Job found in a context with the given exception; a context without a Job is left
 * unchanged.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

final class JobCancellation {
    public static final void cancelJob(m3.f_2 context, CancellationException exception) {
        Job job = context.get(Job.key);
        if (job != null) {
            job.cancel(exception);
        }
    }
}
