/*
 * Wraps another Gson adapter. When the target's raw type is a List, reading returns an
 * unmodifiable list, and JSON null becomes an empty list. Other types, and all writing, pass
 * straight through to the delegate.
 */
package app.util;

import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class UnmodifiableListAdapter<T> extends TypeAdapter<Object> {

    public final TypeAdapter<Object> delegate;
    public final TypeToken<T> token;

    public UnmodifiableListAdapter(TypeAdapter<Object> delegate, TypeToken<T> token) {
        this.delegate = delegate;
        this.token = token;
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        Object list = this.delegate.read(jsonReader);
        // Example: a List field read from JSON null gets an empty list rather than null.
        return List.class.isAssignableFrom(this.token.getRawType()) ? (list == null ? Collections.emptyList() : Collections.unmodifiableList((List<?>) list)) : list;
    }

    @Override
    public final void write(JsonWriter jsonWriter, Object obj) throws IOException {
        this.delegate.write(jsonWriter, obj);
    }

}
