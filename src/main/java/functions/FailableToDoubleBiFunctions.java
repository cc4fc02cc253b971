package functions;

/**
 * Body of the no-op failable two-argument to-double function.
 */
public final class FailableToDoubleBiFunctions {

    public static double applyAsDouble(Object t, Object u) {
        return 0d;
    }
}
