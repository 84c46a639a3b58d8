/*
 * Sends a coroutine exception to the CoroutineExceptionHandler in the context, and to
 * GlobalExceptionHandler when the context has none or that handler throws.
 */
package app.coroutines;

public final class ExceptionHandling {
    public static final void handleCoroutineException(m3.f_2 context, Throwable exception) {
        try {
            CoroutineExceptionHandler handler = context.get(CoroutineExceptionHandler.key);
            if (handler != null) {
                handler.handleException(context, exception);
                return;
            }
        } catch (Throwable handlerException) {
            // The handler's failure is joined with the original exception before both go to the
            // global path.
            GlobalExceptionHandler.handleCoroutineException(context, combineExceptions(exception, handlerException));
            return;
        }
        GlobalExceptionHandler.handleCoroutineException(context, exception);
    }

    /**
     * If the handler rethrew the same object, it passes on unchanged; otherwise the handler's
     * exception becomes the cause of a new RuntimeException, which goes to k3.a_2.a together with
     * the original.
     */
    public static final Throwable combineExceptions(Throwable originalException, Throwable thrownException) {
        if (originalException == thrownException) {
            return originalException;
        }
        RuntimeException combined = new RuntimeException("Exception while trying to handle coroutine exception", thrownException);
        k3.a_2.a(combined, originalException);
        return combined;
    }
}
