package functions;

/**
 * Body of the no-op failable to-double function.
 */
public final class FailableToDoubleFunctions {

    public static double applyAsDouble(Object value) {
        return 0d;
    }
}
