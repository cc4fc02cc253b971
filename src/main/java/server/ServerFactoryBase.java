package server;

import org.apache.commons.lang3.function.FailableBiPredicate;
import org.apache.commons.lang3.function.FailableLongPredicate;

/**
 * The two-argument and long predicate operations of the chat message formatter. These cannot come
 * from FailableBiPredicate and FailableLongPredicate themselves: their negate() clashes with
 * FailableDoublePredicate's, so the negations go by their own names.
 */
public interface ServerFactoryBase {
    boolean test(Object t, Object u);

    FailableBiPredicate and(FailableBiPredicate other);

    FailableBiPredicate or(FailableBiPredicate other);

    FailableBiPredicate negate_3();

    boolean test(long value);

    FailableLongPredicate and(FailableLongPredicate other);

    FailableLongPredicate or(FailableLongPredicate other);

    FailableLongPredicate negate_2();
}
