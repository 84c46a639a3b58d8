/*
 * Context element interface for a cancellable unit of work, found in a context through the
 * singleton JobKey. JobDefaults gives static forms of the element methods, which delegate to
 * m3.f_2.b_2.a_2, plus a default-argument form of invokeOnCompletion.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

public interface Job extends m3.f_2.b_2 {
    public static final JobKey key = JobKey.instance;

    DisposableHandle invokeOnCompletion(boolean level, boolean handleCancellationExceptionOrNull, u3.l_2<? super Throwable, k3.q_2> handler);

    public static final class JobKey implements m3.f_2.c_2<Job> {
        static final JobKey instance = new JobKey();

        private JobKey() {
        }
    }

    void cancel(CancellationException cause);

    boolean isActive();

    CancellationException getCancellationException();

    public static final class JobDefaults {
        public static m3.f_2 minusKey(Job job, m3.f_2.c_2<?> key) {
            return m3.f_2.b_2.a_2.c(job, key);
        }

        public static <R> R fold(Job job, R initial, u3.p_2<? super R, ? super m3.f_2.b_2, ? extends R> operation) {
            return m3.f_2.b_2.a_2.a(job, initial, operation);
        }

        public static <E extends m3.f_2.b_2> E get(Job job, m3.f_2.c_2<E> key) {
            return m3.f_2.b_2.a_2.b(job, key);
        }

        /**
         * Bit 1 of i marks onCancelling as omitted, making it false; bit 2 marks invokeImmediately
         * as omitted, making it true. For example, i = 3 calls invokeOnCompletion(false, true,
         * handler). Any non-null obj throws.
         */
        public static DisposableHandle invokeOnCompletionDefault(Job job, boolean onCancelling, boolean invokeImmediately, u3.l_2 handler, int i, Object obj) {
            if (obj == null) {
                if ((i & 1) != 0) {
                    onCancelling = false;
                }
                if ((i & 2) != 0) {
                    invokeImmediately = true;
                }
                return job.invokeOnCompletion(onCancelling, invokeImmediately, handler);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: invokeOnCompletion");
        }
    }
}
