package functions;

/**
 * Body of the no-op failable long function.
 */
public final class FailableLongFunctions {

    public static Object apply(long value) {
        return null;
    }
}
