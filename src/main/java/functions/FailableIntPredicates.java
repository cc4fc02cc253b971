/*
 * Joins failable int predicates with short-circuit and, or and not, offers the constant false
 * answer, and tests a predicate directly; the combinators call their predicates only when tested.
 */
package functions;

import org.apache.commons.lang3.function.FailableIntPredicate;

/**
 * Bodies of failable int predicates: combinators and the constant answers.
 */
public final class FailableIntPredicates {

    public static <E extends Throwable> FailableIntPredicate<E> and(FailableIntPredicate<E> first, FailableIntPredicate<E> second) {
        return v -> first.test(v) && second.test(v);
    }

    public static <E extends Throwable> FailableIntPredicate<E> or(FailableIntPredicate<E> first, FailableIntPredicate<E> second) {
        return v -> first.test(v) || second.test(v);
    }

    public static <E extends Throwable> FailableIntPredicate<E> negate(FailableIntPredicate<E> predicate) {
        return v -> !predicate.test(v);
    }

    /** The always-false predicate. */
    public static boolean test(int value) {
        return false;
    }

    /**
     * Runs the predicate on value and lets its checked exception E reach the caller unwrapped, as
     * the throws clause declares.
     */
    public static <E extends Throwable> boolean evaluate(FailableIntPredicate<E> predicate, int value) throws E {
        return predicate.test(value);
    }
}
