/*
 * Single-instance function that DispatcherKey uses to narrow a context element, returning it as a
 * CoroutineDispatcher when it is one and null otherwise.
 */
package app.coroutines;

final class DispatcherKeyCast extends v3.h_2 implements u3.l_2<m3.f_2.b_2, CoroutineDispatcher> {
    public static final DispatcherKeyCast instance = new DispatcherKeyCast();

    DispatcherKeyCast() {
        super(1);
    }

    @Override
    public final CoroutineDispatcher b(m3.f_2.b_2 element) {
        if (element instanceof CoroutineDispatcher) {
            return (CoroutineDispatcher) element;
        }
        return null;
    }
}
