/*
 * Public entry point that forwards to the package-private JobCancellation.cancelJob.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

public final class JobCancellationHelper {
    public static final void cancelJob(m3.f_2 context, CancellationException exception) {
        JobCancellation.cancelJob(context, exception);
    }
}
