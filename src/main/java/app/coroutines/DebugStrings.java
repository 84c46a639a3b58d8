/*
 * Builds short debug texts: a simple class name, an identity hash in hex, and a continuation
 * description that can fall back to a class-name form.
 */
package app.coroutines;

public final class DebugStrings {
    public static final String getClassSimpleName(Object obj) {
        return obj.getClass().getSimpleName();
    }

    public static final String identityHashString(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * A kotlinx.coroutines.internal.d_2 uses its own toString; any other continuation gets
     * "toString@hash", and a failure while building that text is caught and passed to k3.l_2.a.
     */
    public static final String toDebugString(m3.d_2<?> continuation) {
        Object result;
        if (continuation instanceof kotlinx.coroutines.internal.d_2) {
            return continuation.toString();
        }
        try {
            k3.k_2.a_2 companion = k3.k_2.m;
            result = k3.k_2.a(continuation + "@" + identityHashString(continuation));
        } catch (Throwable failure) {
            k3.k_2.a_2 companion = k3.k_2.m;
            result = k3.k_2.a(k3.l_2.a(failure));
        }
        // Falls back to the class name when toString() of the continuation failed
        if (k3.k_2.b(result) != null) {
            result = continuation.getClass().getName() + '@' + identityHashString(continuation);
        }
        return (String) result;
    }
}
