/*
 * Joins one-argument failable predicates with short-circuit and, or and not, offers the constant
 * false answer, and tests a predicate directly; the combinators call their predicates only when
 * tested.
 */
package functions;

import org.apache.commons.lang3.function.FailablePredicate;

/**
 * Bodies of failable predicates: combinators and the constant answer.
 */
public final class FailablePredicates {

    public static <T, E extends Throwable> FailablePredicate<T, E> and(FailablePredicate<T, E> first, FailablePredicate<? super T, E> second) {
        return t -> first.test(t) && second.test(t);
    }

    public static <T, E extends Throwable> FailablePredicate<T, E> or(FailablePredicate<T, E> first, FailablePredicate<? super T, E> second) {
        return t -> first.test(t) || second.test(t);
    }

    public static <T, E extends Throwable> FailablePredicate<T, E> negate(FailablePredicate<T, E> predicate) {
        return t -> !predicate.test(t);
    }

    /** The always-false predicate. */
    public static boolean test(Object value) {
        return false;
    }

    /**
     * Tests value with the given predicate and passes its checked exception E to the caller as
     * declared.
     */
    public static <T, E extends Throwable> boolean evaluate(FailablePredicate<T, E> predicate, T value) throws E {
        return predicate.test(value);
    }
}
