package crashlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error report read from an error_log_ file: its message and time stamp (seconds). Either is
 * null when the file lacks it or cannot be read. toString() gives the JSON that is sent.
 */
public final class ErrorReport extends LogFile {
    public String message;
    public Long timestamp;

    public ErrorReport(File file) {
        super(file);
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            JSONObject json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            if (json.has("error_message")) {
                message = json.getString("error_message");
            }
            if (json.has("timestamp")) {
                timestamp = json.getLong("timestamp");
            }
        } catch (IOException | JSONException e) {
            // an unreadable report keeps null fields and is dropped by the caller
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            if (message != null) {
                json.put("error_message", message);
            }
            if (timestamp != null) {
                json.put("timestamp", timestamp);
            }
        } catch (JSONException ignored) {
            // only a string and a number are put
        }
        return json.toString();
    }
}
