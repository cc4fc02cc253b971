/*
 * Reads a JSON response body into a value with a Gson type adapter. The body's character reader is
 * created once and cached on the body. The charset comes from the content type, or from the HTTP
 * default when the content type is absent or its charset is missing or unusable. The body is
 * closed after reading, whether or not parsing succeeds.
 */
package converter.gson;

import bytes.DataSource;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import conversion.Converter;

import http.ChatSync;
import http.ContentType;

import internal.HttpDefaults;

import java.io.IOException;
import java.nio.charset.Charset;

public final class GsonResponseBodyConverter<T> implements Converter {

    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public final Object convert(Object value) throws IOException {
        ChatSync body = (ChatSync) value;
        Gson gson = this.gson;
        ChatSync.ContentHolder content = body.reader;
        // A reader already attached to the body is reused, so a second conversion does not build
        // another reader over the same source.
        if (content == null) {
            DataSource src = body.source();
            ContentType type = body.contentType();
            Charset charset = HttpDefaults.DEFAULT_CHARSET;
            if (type != null) {
                // Charset.forName signals both malformed and unsupported names with subclasses of
                // IllegalArgumentException, so either case falls back to the default instead of
                // failing the conversion.
                try {
                    String charsetName = type.charset;
                    if (charsetName != null) {
                        charset = Charset.forName(charsetName);
                    }
                } catch (IllegalArgumentException ignored) {
                    // unsupported charset name: keep the default
                }
            }
            content = new ChatSync.ContentHolder(src, charset);
            body.reader = content;
        }
        JsonReader jsonReader = gson.newJsonReader(content);
        try {
            // read value
            return adapter.read(jsonReader);
        } finally {
            // Runs even when the adapter throws, so the body is released after every conversion
            // attempt.
            body.close();
        }
    }

}
