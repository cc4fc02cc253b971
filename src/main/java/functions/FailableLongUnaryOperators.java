package functions;

import org.apache.commons.lang3.function.FailableLongUnaryOperator;

/**
 * Bodies of failable long operators: composition, the identity and the no-op.
 */
public final class FailableLongUnaryOperators {

    public static <E extends Throwable> FailableLongUnaryOperator<E> andThen(FailableLongUnaryOperator<E> first, FailableLongUnaryOperator<E> after) {
        return v -> after.applyAsLong(first.applyAsLong(v));
    }

    public static <E extends Throwable> FailableLongUnaryOperator<E> compose(FailableLongUnaryOperator<E> last, FailableLongUnaryOperator<E> before) {
        return v -> last.applyAsLong(before.applyAsLong(v));
    }

    /** The identity operator. */
    public static long applyAsLong(long value) {
        return value;
    }

    /** The operator that always gives 0. */
    public static long applyAsLongOther(long value) {
        return 0L;
    }
}
