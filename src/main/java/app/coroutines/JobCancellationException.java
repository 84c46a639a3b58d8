/*
 * Cancellation exception that records its Job and compares equal by message, job and cause.
 */
package app.coroutines;

import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException {
    public final Job job;

    public JobCancellationException(String message, Throwable cause, Job job) {
        super(message);
        this.job = job;
        // Skipping initCause for null leaves the cause unset; calling initCause(null) would set it
        // and block any later initCause.
        if (cause != null) {
            initCause(cause);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other != this) {
            if (other instanceof JobCancellationException) {
                JobCancellationException jobCancellationException = (JobCancellationException) other;
                if (!v3.g_2.a(jobCancellationException.getMessage(), getMessage()) || !v3.g_2.a(jobCancellationException.job, this.job) || !v3.g_2.a(jobCancellationException.getCause(), getCause())) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The super constructor calls this, so each instance gets an empty stack trace instead of
     * capturing frames.
     */
    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    @Override
    public int hashCode() {
        // message.hashCode() and job.hashCode() are called directly, so both must be non-null
        // here; a null cause adds 0.
        String message = getMessage();
        v3.g_2.b(message);
        int result = (message.hashCode() * 31 + this.job.hashCode()) * 31;
        Throwable cause = getCause();
        return result + (cause == null ? 0 : cause.hashCode());
    }

    @Override
    public String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
