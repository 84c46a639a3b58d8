/*
 * Last-resort routing for coroutine exceptions: on class initialization it collects every
 * CoroutineExceptionHandler registered through ServiceLoader. Each exception is offered to all of
 * them in turn, and then to the current thread's uncaught-exception handler.
 */
package app.coroutines;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public final class GlobalExceptionHandler {
    private static final List<CoroutineExceptionHandler> handlers;

    static {
        // Loaded once, with the interface's own class loader; the handlers field is assigned only
        // here.
        Iterator<CoroutineExceptionHandler> it = ServiceLoader.load(CoroutineExceptionHandler.class, CoroutineExceptionHandler.class.getClassLoader()).iterator();
        handlers = a4.c_2.d(a4.c_2.a(it));
    }

    public static final void handleCoroutineException(m3.f_2 context, Throwable exception) {
        // A throwing handler does not end the loop: its failure, joined with the original, goes to
        // the thread's uncaught handler, and the next handler still runs.
        for (CoroutineExceptionHandler handler : handlers) {
            try {
                handler.handleException(context, exception);
            } catch (Throwable handlerException) {
                Thread currentThread = Thread.currentThread();
                currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, ExceptionHandling.combineExceptions(exception, handlerException));
            }
        }
        Thread currentThread = Thread.currentThread();
        // A DiagnosticCoroutineContextException built from the context goes to k3.a_2.a with the
        // exception; a failure there is caught, so the report below still happens.
        try {
            k3.k_2.a_2 companion = k3.k_2.m;
            k3.a_2.a(exception, new DiagnosticCoroutineContextException(context));
            k3.k_2.a(k3.q_2.a);
        } catch (Throwable failure) {
            k3.k_2.a_2 companion = k3.k_2.m;
            k3.k_2.a(k3.l_2.a(failure));
        }
        // Reached whether or not any service handlers ran.
        currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, exception);
    }
}
