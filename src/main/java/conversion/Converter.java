package conversion;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Converts a value to or from an HTTP body.
 */
public interface Converter {
    Object convert(Object value) throws IOException;

    /**
     * Makes the converters of a serialisation library for given types.
     */
    abstract class Factory {
        /** Converter of values of the type to request bodies. */
        public abstract Converter requestBodyConverter(Type type);

        /** Converter of response bodies to values of the type. */
        public abstract Converter responseBodyConverter(Type type, Annotation[] annotations);
    }
}
