package app.log;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One crash or ANR report kept as a JSON file in the report folder. The file name is the type's
 * prefix, the time stamp in seconds and ".json", for example anr_log_1700000000.json. Its
 * toString() is the JSON text that is sent.
 */
public final class AnrReportFile implements Comparable<AnrReportFile> {

    public enum ReportType {
        AnrReport("anr_log_"),
        CrashReport("crash_log_"),
        FensaTix("shield_log_");

        public final String prefix;

        ReportType(String prefix) {
            this.prefix = prefix;
        }

        /**
         * The type whose prefix starts the file name, or null.
         */
        public static ReportType fromFileName(String name) {
            for (ReportType type : values()) {
                if (name.startsWith(type.prefix)) {
                    return type;
                }
            }
            return null;
        }
    }

    public final String fileName;
    public final ReportType type;
    public String cause;
    public String stackTrace;
    public String appVersion;
    public Long timestamp;

    /**
     * A new report of a throwable, stamped now.
     */
    public AnrReportFile(Throwable th, ReportType type) {
        this.type = type;
        this.appVersion = Build.VERSION.RELEASE;
        this.timestamp = System.currentTimeMillis() / 1000;
        if (th != null) {
            this.cause = th.toString();
            StringWriter writer = new StringWriter();
            th.printStackTrace(new PrintWriter(writer));
            this.stackTrace = writer.toString();
        }
        this.fileName = type.prefix + timestamp + ".json";
    }

    /**
     * A report read back from its file; unreadable files give a report with no content.
     */
    public AnrReportFile(File file) {
        this.fileName = file.getName();
        this.type = ReportType.fromFileName(fileName);
        JSONObject json = readJson(file);
        if (json != null) {
            this.appVersion = json.optString("app_version", null);
            this.cause = json.optString("reason", null);
            this.stackTrace = json.optString("callstack", null);
            if (json.has("timestamp")) {
                this.timestamp = json.optLong("timestamp");
            }
        }
    }

    public static final class Factory {
        public static AnrReportFile create(File file) {
            return new AnrReportFile(file);
        }
    }

    /**
     * A report is sent only when its type is known and it has a stack trace and a time stamp.
     */
    public boolean isUploadable() {
        return type != null && stackTrace != null && timestamp != null;
    }

    /**
     * Writes the report into the report folder; does nothing when it has nothing to send or there
     * is no folder.
     */
    public void save() {
        if (!isUploadable()) {
            return;
        }
        File dir = AnrFiles.getDirectory();
        if (dir == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the report is lost when it cannot be written
        }
    }

    public void delete() {
        File dir = AnrFiles.getDirectory();
        if (dir != null) {
            AnrFiles.deleteFile(new File(dir, fileName));
        }
    }

    /**
     * Newer reports come first; reports without a time stamp come last.
     */
    @Override
    public int compareTo(AnrReportFile other) {
        if (timestamp == null) {
            return other.timestamp == null ? 0 : 1;
        }
        if (other.timestamp == null) {
            return -1;
        }
        return other.timestamp.compareTo(timestamp);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("device_os_version", Build.VERSION.RELEASE);
            json.put("device_model", Build.MODEL);
            if (appVersion != null) {
                json.put("app_version", appVersion);
            }
            if (timestamp != null) {
                json.put("timestamp", timestamp);
            }
            if (cause != null) {
                json.put("reason", cause);
            }
            if (stackTrace != null) {
                json.put("callstack", stackTrace);
            }
            if (type != null) {
                json.put("type", type.name());
            }
        } catch (JSONException ignored) {
            // only string and number values are put
        }
        return json.toString();
    }

    static JSONObject readJson(File file) {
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
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
