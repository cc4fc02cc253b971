package functions;

/**
 * Body of the no-op failable two-argument to-int function.
 */
public final class FailableToIntBiFunctions {

    public static int applyAsInt(Object t, Object u) {
        return 0;
    }
}
