/*
 * Joins failable long predicates with short-circuit and, or and not, and offers static constant
 * answers. Overloads taking a ServerFactoryBase draw the first answer from its test method with
 * the same long; every combinator calls its parts only when tested.
 */
package functions;

import org.apache.commons.lang3.function.FailableLongPredicate;

import server.ServerFactoryBase;

/**
 * Bodies of failable long predicates: combinators and the constant answers.
 */
public final class FailableLongPredicates {

    public static <E extends Throwable> FailableLongPredicate<E> and(FailableLongPredicate<E> first, FailableLongPredicate<E> second) {
        return v -> first.test(v) && second.test(v);
    }

    /**
     * When first gives true, second is skipped, so second can assume first failed.
     */
    public static <E extends Throwable> FailableLongPredicate<E> or(FailableLongPredicate<E> first, FailableLongPredicate<E> second) {
        return v -> first.test(v) || second.test(v);
    }

    public static <E extends Throwable> FailableLongPredicate<E> negate(FailableLongPredicate<E> predicate) {
        return v -> !predicate.test(v);
    }

    /**
     * Same order as the generic and: the ServerFactoryBase is asked first, and second runs only if
     * it answered true.
     */
    public static <E extends Throwable> FailableLongPredicate<E> and(ServerFactoryBase first, FailableLongPredicate<E> second) {
        return v -> first.test(v) && second.test(v);
    }

    public static <E extends Throwable> FailableLongPredicate<E> or(ServerFactoryBase first, FailableLongPredicate<E> second) {
        return v -> first.test(v) || second.test(v);
    }

    public static <E extends Throwable> FailableLongPredicate<E> negate(ServerFactoryBase predicate) {
        return v -> !predicate.test(v);
    }

    /** The always-false predicate. */
    public static boolean test(long value) {
        return false;
    }

    /** The always-true predicate. */
    public static boolean testOther(long value) {
        return true;
    }
}
