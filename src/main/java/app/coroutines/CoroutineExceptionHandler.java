/*
 * Context element interface for handling coroutine exceptions. ExceptionHandling looks one up
 * through the singleton key, and GlobalExceptionHandler loads implementations through
 * ServiceLoader; both callers catch anything handleException throws.
 */
package app.coroutines;

import java.lang.reflect.InvocationTargetException;

public interface CoroutineExceptionHandler extends m3.f_2.b_2 {
    public static final CoroutineExceptionHandlerKey key = CoroutineExceptionHandlerKey.instance;

    static final class CoroutineExceptionHandlerKey implements m3.f_2.c_2<CoroutineExceptionHandler> {
        static final CoroutineExceptionHandlerKey instance = new CoroutineExceptionHandlerKey();

        private CoroutineExceptionHandlerKey() {
        }
    }

    void handleException(m3.f_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException;
}
