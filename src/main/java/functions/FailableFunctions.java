package functions;

import org.apache.commons.lang3.function.FailableFunction;

/**
 * Bodies of failable functions: composition, the identity and the no-op.
 */
public final class FailableFunctions {

    public static <T, R, V, E extends Throwable> FailableFunction<T, V, E> andThen(FailableFunction<T, R, E> first, FailableFunction<? super R, ? extends V, E> after) {
        return t -> after.apply(first.apply(t));
    }

    public static <T, R, V, E extends Throwable> FailableFunction<V, R, E> compose(FailableFunction<T, R, E> last, FailableFunction<? super V, ? extends T, E> before) {
        return v -> last.apply(before.apply(v));
    }

    /** The identity function. */
    public static Object apply(Object value) {
        return value;
    }

    /** The function that always gives null. */
    public static Object applyOther(Object value) {
        return null;
    }
}
