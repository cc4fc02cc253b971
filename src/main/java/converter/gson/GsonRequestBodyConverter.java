/*
 * Serialises a value to JSON with a Gson type adapter and wraps the bytes as a body whose content
 * type is application/json with UTF-8. Characters pass through a UTF-8 writer into an in-memory
 * buffer, and the buffer is read out only after the JSON writer is closed.
 */
package converter.gson;

import bytes.BufferOutputStream;
import bytes.ByteSequence;
import bytes.DataBuffer;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import conversion.Converter;

import http.BytesBody;
import http.ContentType;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * <p>Convert T to a JSON request body.</p>
 *
 * @param <T> - parametrized type argument
 */
public final class GsonRequestBodyConverter<T> implements Converter {

    public static final ContentType MEDIA_TYPE = ContentType.parse("application/json; charset=UTF-8");
    public static final Charset UTF_8  = Charset.forName("UTF-8");

    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public final Object convert(Object value) throws IOException {
        DataBuffer buffer = new DataBuffer();
        OutputStreamWriter writer = new OutputStreamWriter(new BufferOutputStream(buffer), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, (T) value);
        // Closing the JSON writer also closes the UTF-8 writer, which flushes its pending encoded
        // bytes into the buffer; reading the buffer before this could miss trailing characters.
        jsonWriter.close();
        ContentType type = MEDIA_TYPE;
        // The bytes are taken from the buffer only after the close, so they hold the complete JSON
        // text.
        ByteSequence content = buffer.readByteSequence();
        return new BytesBody(type, content);
    }

}
