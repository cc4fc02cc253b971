/*
 * Joins failable double predicates with short-circuit and, or and not, and offers static constant
 * answers for use as method references; the returned lambdas call the given predicates only when
 * they are tested.
 */
package functions;

import org.apache.commons.lang3.function.FailableDoublePredicate;

/**
 * Bodies of failable double predicates: combinators and the constant answers.
 */
public final class FailableDoublePredicates {

    /**
     * second is evaluated only when first gives true, and an exception from either one ends the
     * test.
     */
    public static <E extends Throwable> FailableDoublePredicate<E> and(FailableDoublePredicate<E> first, FailableDoublePredicate<E> second) {
        return v -> first.test(v) && second.test(v);
    }

    public static <E extends Throwable> FailableDoublePredicate<E> or(FailableDoublePredicate<E> first, FailableDoublePredicate<E> second) {
        return v -> first.test(v) || second.test(v);
    }

    public static <E extends Throwable> FailableDoublePredicate<E> negate(FailableDoublePredicate<E> predicate) {
        return v -> !predicate.test(v);
    }

    /** The always-false predicate. */
    public static boolean test(double value) {
        return false;
    }

    /** The always-true predicate. */
    public static boolean testOther(double value) {
        return true;
    }
}
