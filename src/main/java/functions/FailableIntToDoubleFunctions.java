package functions;

/**
 * Body of the no-op failable int-to-double function.
 */
public final class FailableIntToDoubleFunctions {

    public static double applyAsDouble(int value) {
        return 0d;
    }
}
