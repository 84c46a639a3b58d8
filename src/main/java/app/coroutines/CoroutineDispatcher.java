/*
 * Abstract base for dispatchers; a subclass supplies dispatch(context, block) to run a block for a
 * given context. It registers with the parent constructor under m3.e_2.l, and the public static
 * key pairs that same key with DispatcherKeyCast, so a lookup narrows an element to a
 * CoroutineDispatcher or null. limitedParallelism passes its count to
 * kotlinx.coroutines.internal.i_2.a and then wraps this dispatcher with that count in
 * kotlinx.coroutines.internal.h_2.
 */
package app.coroutines;

public abstract class CoroutineDispatcher extends m3.a_2 implements m3.e_2 {
    public static final DispatcherKey key = new DispatcherKey(null);

    public CoroutineDispatcher() {
        super(m3.e_2.l);
    }

    public static final class DispatcherKey extends m3.b_2<m3.e_2, CoroutineDispatcher> {
        private DispatcherKey() {
            super(m3.e_2.l, DispatcherKeyCast.instance);
        }

        /**
         * The argument is ignored; this constructor only delegates to the private one.
         */
        public DispatcherKey(v3.e_2 marker) {
            this();
        }
    }

    public abstract void dispatch(m3.f_2 context, Runnable block);

    // Wraps the continuation so that it is resumed through this dispatcher
    @Override
    public final <T> m3.d_2<T> u(m3.d_2<? super T> continuation) {
        return new kotlinx.coroutines.internal.d_2<>(this, continuation);
    }

    // Releases a continuation previously wrapped by u()
    @Override
    public final void z(m3.d_2<?> continuation) {
        ((kotlinx.coroutines.internal.d_2) continuation).l();
    }

    /**
     * Returns true for every context here; a subclass may override it.
     */
    public boolean isDispatchNeeded(m3.f_2 context) {
        return true;
    }

    public CoroutineDispatcher limitedParallelism(int parallelism) {
        kotlinx.coroutines.internal.i_2.a(parallelism);
        return new kotlinx.coroutines.internal.h_2(this, parallelism);
    }

    @Override
    public <E extends m3.f_2.b_2> E get(m3.f_2.c_2<E> elementKey) {
        return m3.e_2.a_2.a(this, elementKey);
    }

    @Override
    public m3.f_2 minusKey(m3.f_2.c_2<?> elementKey) {
        return m3.e_2.a_2.b(this, elementKey);
    }

    @Override
    public String toString() {
        // Yields text such as "MyDispatcher@1b6d3586": the simple class name, then the identity
        // hash in hex.
        return DebugStrings.getClassSimpleName(this) + '@' + DebugStrings.identityHashString(this);
    }
}
