package app.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.caverock.androidsvg.SVG;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers of the image loading code and its neighbours: decoding pictures from streams,
 * saving streams to files, small text, link and id helpers, and debug listings.
 */
public final class BitmapDecoder {
    private static final String TAG = "BitmapDecoder";

    /** Base64 flags of the app's link payloads (URL-safe, one line). */
    public static final int decodeFlags = Base64.URL_SAFE | Base64.NO_WRAP;
    public static final int value = Base64.URL_SAFE | Base64.NO_WRAP;

    private BitmapDecoder() {
    }

    /** Turns an object into one line of a debug listing. */
    public interface ToStringCmd<T> {
        String toStringCmd(T object);
    }

    // ---------------------------------------------------------------- decoding

    /**
     * Decodes a picture from the stream; name only tells SVG files (by their ending) from bitmaps.
     * With width and height above 0 the bitmap is subsampled to about that size. Null when the
     * stream holds no picture.
     */
    public static Drawable decode(String name, InputStream in, int width, int height) {
        if (in == null) {
            return null;
        }
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith("svg")) {
            return decodeSvg(name, in, width, height);
        }
        Bitmap bitmap = decodeBitmap(in, width, height);
        return bitmap == null ? null : new BitmapDrawable(resources(), bitmap);
    }

    public static Drawable decodeDrawable(String path, InputStream in, int width, int height) {
        return decode(path, in, width, height);
    }

    public static Drawable decodeStream(String name, InputStream in, int width, int height) {
        return decode(name, in, width, height);
    }

    /** Renders an SVG at the given size, or at its own size when width or height is 0. */
    public static Drawable decodeSvg(String name, InputStream in, int width, int height) {
        Bitmap bitmap = renderSvg(name, in, width, height);
        return bitmap == null ? null : new BitmapDrawable(resources(), bitmap);
    }

    /**
     * Renders an SVG into a PNG file in the temporary (cache) folder, named after the SVG, and returns
     * that file; null when the SVG cannot be read or written.
     */
    public static File decodeSvgToFile(String name, InputStream in, int width, int height) {
        Bitmap bitmap = renderSvg(name, in, width, height);
        if (bitmap == null) {
            return null;
        }
        String baseName = new File(name).getName();
        // java.io.tmpdir is the app's cache folder on Android.
        File file = new File(System.getProperty("java.io.tmpdir"), baseName + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "failed to write " + file, e);
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    private static Bitmap renderSvg(String name, InputStream in, int width, int height) {
        try {
            SVG svg = SVG.getFromInputStream(in);
            int w = width > 0 ? width : (int) svg.getDocumentWidth();
            int h = height > 0 ? height : (int) svg.getDocumentHeight();
            if (w <= 0 || h <= 0) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
                canvas.scale(w / svg.getDocumentWidth(), h / svg.getDocumentHeight());
            }
            svg.renderToCanvas(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "failed to render svg " + name, e);
            return null;
        }
    }

    private static Bitmap decodeBitmap(InputStream in, int width, int height) {
        try {
            if (width <= 0 || height <= 0) {
                return BitmapFactory.decodeStream(in);
            }
            // The stream is read once into memory, so its size can be probed before decoding.
            byte[] data = readAll(in);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
        } catch (IOException | OutOfMemoryError e) {
            Log.e(TAG, "failed to decode bitmap", e);
            return null;
        }
    }

    private static Resources resources() {
        return Resources.getSystem();
    }

    /** Frees memory held by dropped pictures before a screen loads many of them. */
    public static void checkMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Above three quarters of the heap the collector is asked to run first.
        if (used > runtime.maxMemory() / 4 * 3) {
            System.gc();
        }
    }

    /** Same as checkMemory, before a slide show builds its pages. */
    public static void prepare() {
        checkMemory();
    }

    // ---------------------------------------------------------------- files

    /** Copies the stream into dir/name, creating dir; the file, or null on a write error. */
    public static File saveToFile(InputStream in, String dir, String name) {
        if (in == null) {
            return null;
        }
        createDirs(dir);
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            copy(in, out);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "failed to save " + file, e);
            file.delete();
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    public static File saveStream(InputStream in, String dir, String name) {
        return saveToFile(in, dir, name);
    }

    /** Copies the stream into a new temporary file in dir whose name starts with prefix. */
    public static File saveStreamToFile(InputStream in, String dir, String prefix) {
        if (in == null) {
            return null;
        }
        createDirs(dir);
        OutputStream out = null;
        File file = null;
        try {
            // createTempFile needs a prefix of at least three characters.
            String safePrefix = prefix.length() < 3 ? prefix + "___" : prefix;
            file = File.createTempFile(safePrefix, null, new File(dir));
            out = new FileOutputStream(file);
            copy(in, out);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "failed to save stream in " + dir, e);
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /** Creates the folder and its parents when missing. */
    public static boolean createDirs(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createDirectory(String path) {
        return createDirs(path);
    }

    public static boolean prepareDirectory(String path) {
        return createDirs(path);
    }

    /** Deletes the files inside the folder; the folder itself stays. */
    public static void clearCache(String path) {
        if (path == null) {
            return;
        }
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- ids

    /** A new random id, e.g. for a stored reminder. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String newId() {
        return generateId();
    }

    /** A suffix that differs per call, for names of shared pictures. */
    public static String uniqueId() {
        return System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    public static String uniqueSuffix() {
        return uniqueId();
    }

    // ---------------------------------------------------------------- links

    public static Uri parseUri(String url) {
        return Uri.parse(url);
    }

    public static Uri toUri(String url) {
        return Uri.parse(url);
    }

    public static Uri parse(String url) {
        return Uri.parse(url);
    }

    /**
     * Parameters of a query text "a=1&b=2" (a leading '?' and anything before it are skipped),
     * URL-decoded, in their order; a name without '=' gets "". Null for a null text.
     */
    public static Map<String, String> parseQuery(String query) {
        if (query == null) {
            return null;
        }
        String text = query;
        int question = text.indexOf('?');
        if (question >= 0) {
            text = text.substring(question + 1);
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String val = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(urlDecode(name), urlDecode(val));
        }
        return params;
    }

    public static Map<String, String> parseQueryParams(String query) {
        return parseQuery(query);
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    // ---------------------------------------------------------------- text

    /** Plain text of a description that may hold HTML markup. */
    public static String formatText(String text) {
        if (text == null) {
            return null;
        }
        if (text.indexOf('<') < 0 && text.indexOf('&') < 0) {
            return text.trim();
        }
        return Html.fromHtml(text).toString().trim();
    }

    /** Replaces HTML entities ("&amp;", "&#769;" ...) by their characters. */
    public static String convert(String text) {
        if (text == null) {
            return null;
        }
        return StringEscapeUtils.unescapeHtml4(text);
    }

    /** Text of an HTML fragment without any tags. */
    public static String strip(String html) {
        if (html == null) {
            return null;
        }
        return Jsoup.parse(html).text();
    }

    /** Distance in kilometres, e.g. "850 m" below 1 km and "12.4 km" above. */
    public static String formatDistance(double km) {
        if (km < 1.0) {
            return Math.round(km * 1000.0) + " m";
        }
        return String.format(Locale.getDefault(), "%.1f km", km);
    }

    /** Duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long millis) {
        long totalSeconds = Math.max(0L, millis) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /** Time in milliseconds in the given SimpleDateFormat pattern (ISO 8601 when null). */
    public static String formatDate(long millis, String pattern) {
        String p = pattern != null ? pattern : "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        return new SimpleDateFormat(p, Locale.ROOT).format(new Date(millis));
    }

    public static String formatTimestamp(long millis, String pattern) {
        return formatDate(millis, pattern);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    // ---------------------------------------------------------------- debug listings

    /** One entry a line. */
    public static String listToString(List<String> list) {
        if (list == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            sb.append(item).append('\n');
        }
        return sb.toString();
    }

    /** "[a, b, c]" with the entries' own toString. */
    public static String toDebugString(List<?> list) {
        return String.valueOf(list);
    }

    /** Logs the entries at debug level, one a line, as cmd renders them. */
    public static <T> void logList(List<T> list, ToStringCmd<T> cmd) {
        if (list == null) {
            return;
        }
        for (T item : list) {
            Log.d(TAG, cmd.toStringCmd(item));
        }
    }
}
