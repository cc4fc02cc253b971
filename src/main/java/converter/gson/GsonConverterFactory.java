/*
 * Builds Gson-backed body converters. For each call it looks up the Gson type adapter for the
 * requested type and passes it, with the shared Gson instance, to a new request-body or
 * response-body converter. The annotations given for response bodies are not consulted.
 */
package converter.gson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import conversion.Converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public final class GsonConverterFactory extends Converter.Factory {

    public final Gson gson;

    public GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public final Converter requestBodyConverter(Type type) {
        return new GsonRequestBodyConverter<>(
                gson, gson.getAdapter(TypeToken.get(type))
        );
    }

    @Override
    public final Converter responseBodyConverter(Type type, Annotation[] annotations) {
        return new GsonResponseBodyConverter(
                gson, gson.getAdapter(TypeToken.get(type))
        );
    }

}
