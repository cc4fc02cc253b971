package functions;

/**
 * Body of the no-op failable object-and-double consumer.
 */
public final class FailableObjDoubleConsumers {

    public static void accept(Object object, double value) {
    }
}
