/*
 * Wraps another Gson adapter. When the target's raw type is a Map, reading returns an unmodifiable
 * map, and JSON null becomes an empty map. Other types, and all writing, pass straight through to
 * the delegate.
 */
package app.util;

import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

final public class UnmodifiableMapAdapter<T> extends TypeAdapter<Object> {

    public final TypeAdapter<Object> delegate;

    public final TypeToken<T> token;


    public UnmodifiableMapAdapter(TypeAdapter<Object> typeAdapter, TypeToken<T> token) {
        this.delegate = typeAdapter;
        this.token = token;
    }


    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        Object obj = this.delegate.read(jsonReader);
        // Example: a Map field read from JSON null gets an empty map rather than null.
        return Map.class.isAssignableFrom(this.token.getRawType()) ? (obj == null ? Collections.emptyMap() : Collections.unmodifiableMap((Map<?, ?>) obj)) : obj;
    }


    @Override
    public final void write(JsonWriter jsonWriter, Object obj) throws IOException {
        this.delegate.write(jsonWriter, obj);
    }
}
