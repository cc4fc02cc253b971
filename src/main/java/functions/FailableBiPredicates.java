/*
 * Builds two-argument predicates that may throw a checked exception E by joining others with
 * short-circuit and, or and not, and supplies static constant answers usable as method references.
 * Each combinator only captures its arguments and returns a new lambda, so the given predicates
 * run when that lambda is tested, not when it is built.
 */
package functions;

import org.apache.commons.lang3.function.FailableBiPredicate;

import server.ServerFactoryBase;

/**
 * Bodies of two-argument failable predicates: combinators and the constant answers.
 */
public final class FailableBiPredicates {

    /**
     * When first gives false, second is never tested, and an exception from first ends the test
     * before second runs; both receive the same t and u.
     */
    public static <T, U, E extends Throwable> FailableBiPredicate<T, U, E> and(FailableBiPredicate<T, U, E> first, FailableBiPredicate<? super T, ? super U, E> second) {
        return (t, u) -> first.test(t, u) && second.test(t, u);
    }

    /**
     * When first gives true, second is skipped.
     */
    public static <T, U, E extends Throwable> FailableBiPredicate<T, U, E> or(FailableBiPredicate<T, U, E> first, FailableBiPredicate<? super T, ? super U, E> second) {
        return (t, u) -> first.test(t, u) || second.test(t, u);
    }

    public static <T, U, E extends Throwable> FailableBiPredicate<T, U, E> negate(FailableBiPredicate<T, U, E> predicate) {
        return (t, u) -> !predicate.test(t, u);
    }

    /**
     * Works like the generic and, but the first answer comes from ServerFactoryBase.test with both
     * arguments, and the result is typed for Object arguments.
     */
    public static <E extends Throwable> FailableBiPredicate<Object, Object, E> and(ServerFactoryBase first, FailableBiPredicate<Object, Object, E> second) {
        return (t, u) -> first.test(t, u) && second.test(t, u);
    }

    public static <E extends Throwable> FailableBiPredicate<Object, Object, E> or(ServerFactoryBase first, FailableBiPredicate<Object, Object, E> second) {
        return (t, u) -> first.test(t, u) || second.test(t, u);
    }

    public static <E extends Throwable> FailableBiPredicate<Object, Object, E> negate(ServerFactoryBase predicate) {
        return (t, u) -> !predicate.test(t, u);
    }

    /** The always-false predicate. */
    public static boolean test(Object t, Object u) {
        return false;
    }

    /** The always-true predicate. */
    public static boolean testOther(Object t, Object u) {
        return true;
    }
}
