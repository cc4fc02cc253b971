/*
 * Gathers unrelated helpers behind one shared instance. Static ones cover a permission-plus-app-op
 * check, clamping, degree-to-metre conversion, great-circle and plane distance, and scans for HTTP
 * token separators and for '.' or '$'. Instance methods store and transcode a GIF's raw bytes, and
 * an observer callback writes a places response to a JSON cache file. The static helpers keep no
 * state; only onNext touches shared storage, under AppData.CITIES_MONITOR.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;

import logging.Logger2;
import app.state.AppState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteBufferUtil;

import disposables.RxDisposable;
import observers.RxObserver;

public final class HotelCacheUtil implements RxObserver {
    public static final int[] LOGIN_BUTTON_ATTRS = {com.cyrotia.audioguide.london.R.attr.com_facebook_confirm_logout,
            com.cyrotia.audioguide.london.R.attr.com_facebook_login_button_radius,
            com.cyrotia.audioguide.london.R.attr.com_facebook_login_button_transparency,
            com.cyrotia.audioguide.london.R.attr.com_facebook_login_text,
            com.cyrotia.audioguide.london.R.attr.com_facebook_logout_text,
            com.cyrotia.audioguide.london.R.attr.com_facebook_tooltip_mode};
    /**
     * Shared instance used both as observer and as GIF codec; it has no instance fields.
     */
    public static final HotelCacheUtil instance = new HotelCacheUtil();
    public static final int[] DOT_INDICATOR_ATTRS = {com.cyrotia.audioguide.london.R.attr.activeDot,
            com.cyrotia.audioguide.london.R.attr.activeDotColor, com.cyrotia.audioguide.london.R.attr.activeDotIndex,
            com.cyrotia.audioguide.london.R.attr.dotSize, com.cyrotia.audioguide.london.R.attr.emptyDotsColor,
            com.cyrotia.audioguide.london.R.attr.inactiveDot, com.cyrotia.audioguide.london.R.attr.jumpingSpeed,
            com.cyrotia.audioguide.london.R.attr.spacing};

    /**
     * Stream errors are dropped without logging, so a failed request leaves the cache file
     * unchanged.
     */
    @Override
    public final void onError(Throwable error) {
    }

    /** GIF data is stored as it came (Glide's GIF encoder). */
    public final EncodeStrategy getEncodeStrategy(Options options) {
        return EncodeStrategy.SOURCE;
    }

    /**
     * Returns 0 when granted, -1 when the permission itself is denied or no package is found for
     * the uid, and -2 when the matching app-op is refused. A permission with no app-op is granted
     * after the first check alone. noteProxyOpNoThrow records the op, so every call counts as a
     * use.
     */
    public static int checkAppPermission(Context context, String permission) {
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        String op = androidx.core.app.AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        // When the context reports no package name, the first package sharing the uid is used.
        if (packageName == null) {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                return -1;
            }
            packageName = packages[0];
        }
        return androidx.core.app.AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName) != 0 ? -2 : 0;
    }

    /**
     * Escapes one character by appending a backslash and then the character, so ch '.' appends
     * "\." to the buffer; text and index are not used.
     */
    public final void c(String text, StringBuffer buffer, char ch, int index) {
        buffer.append("\\");
        buffer.append(ch);
    }

    /**
     * Returns min below the range and max above it: clampInt(15, 0, 10) gives 10 and clampInt(-3,
     * 0, 10) gives 0.
     */
    public static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static float clampFloat(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Arc length on a sphere of the Earth's mean radius, 6,371,008.8 m; 1 degree gives about
     * 111,195 m.
     */
    public static double degreesToMeters(double degrees) {
        return Math.toRadians(degrees) * 6.3710088E06;
    }

    /**
     * Scales the longitude arc by cos(lat), since parallels shrink toward the poles; 1 degree at
     * latitude 60 gives about 55,598 m.
     */
    public static double longitudeToMeters(double lat, double lon) {
        double meters = Math.toRadians(lon) * 6.3710088E06;
        return Math.cos(Math.toRadians(lat)) * meters;
    }

    /** Writes the GIF's data to the file (Glide's GIF encoder). */
    public final boolean encode(Resource<GifDrawable> resource, File file, Options options) {
        // Writes through a read-only view, so the drawable's own buffer position is not moved. An
        // IOException returns false instead of propagating, and a warning is logged only when WARN
        // logging is on for the tag.
        GifDrawable drawable = resource.get();
        boolean result;
        try {
            ByteBufferUtil.toFile(drawable.getBuffer().asReadOnlyBuffer(), file);
            result = true;
        } catch (IOException e) {
            if (Log.isLoggable("GifEncoder", 5)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e);
            }
            result = false;
        }
        return result;
    }

    /**
     * Rejects null, empty, and any string holding an HTTP token separator such as space, tab,
     * quotes, brackets, slash or colon. Control and non-ASCII characters are not checked, so
     * "gzip" passes and "text/plain" fails.
     */
    public static boolean isValidPathSegment(String value) {
        if (value == null || value.length() == 0) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            switch (value.charAt(i)) {
                case '\t':
                case ' ':
                case '"':
                case '(':
                case ')':
                case ',':
                case '/':
                case ':':
                case ';':
                case '<':
                case '=':
                case '>':
                case '?':
                case '@':
                case '[':
                case '\\':
                case ']':
                case '{':
                case '}':
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Finds the first '.' or '$' at or after fromIndex, or returns -1 if neither occurs: "a.b$c"
     * from 0 gives 1, and from 2 gives 3.
     */
    public static int indexOfSeparator(String name, int fromIndex) {
        int dotIndex = name.indexOf('.', fromIndex);
        int dollarIndex = name.indexOf('$', fromIndex);
        if (dotIndex == -1 && dollarIndex == -1) {
            return -1;
        }
        if (dotIndex == -1) {
            return dollarIndex;
        }
        if (dollarIndex == -1) {
            return dotIndex;
        }
        return dotIndex < dollarIndex ? dotIndex : dollarIndex;
    }

    /** The GIF's bytes (Glide's GIF-to-bytes transcoder). */
    public final Resource<byte[]> transcode(Resource<GifDrawable> resource, Options options) {
        ByteBuffer buffer = resource.get().getBuffer().asReadOnlyBuffer();
        byte[] bytes;
        // A writable array-backed buffer that spans its whole array is returned as it is.
        if (!buffer.isReadOnly() && buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.limit() == buffer.array().length) {
            bytes = buffer.array();
        } else {
            // The copy path reads bytes 0 to limit through its own view, so the drawable's buffer
            // position stays unchanged.
            ByteBuffer copy = buffer.asReadOnlyBuffer();
            bytes = new byte[copy.limit()];
            ((Buffer) copy).position(0);
            copy.get(bytes);
        }
        return new BytesResource(bytes);
    }

    @Override
    public final void onNext(Object response) {
        ResponseHolder holder = (ResponseHolder) response;
        // Only a response with no error code and a non-null body is cached; otherwise nothing is
        // written.
        if (holder.getResponseCode() == null && holder.getResponse() != null) {
            try {
                // Holding the monitor keeps this write from interleaving with other code that
                // locks AppData.CITIES_MONITOR.
                synchronized (AppData.CITIES_MONITOR) {
                    String json = new Gson().toJson(holder.getResponse());
                    String path = AppState.getStoragePath() + File.separator + "placesCache.json";
                    File file = new File(path);
                    // FileWriter truncates, so each write replaces the whole placesCache.json.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                    writer.write(json);
                    writer.close();
                }
            } catch (Exception e) {
                // A failed serialisation or write is only logged.
                Logger2.error("HotelInfoStartPageLoadMultiCityActivity", "Exception!!!", e);
            }
        }
    }

    /**
     * Haversine formula: a = sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLon/2), and the distance is
     * 2R·atan2(√a, √(1−a)) in metres. From (0,0) to (0,1), a ≈ 7.615e-5 and the result is about
     * 111,195 m.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double halfLat = dLat / 2.0;
        double sinHalfLat = Math.sin(halfLat);
        double latTerm = Math.sin(halfLat) * sinHalfLat;
        double cosLat1 = Math.cos(Math.toRadians(lat1));
        double cosProduct = Math.cos(Math.toRadians(lat2)) * cosLat1;
        double halfLon = dLon / 2.0;
        double lonTerm = Math.sin(halfLon) * cosProduct;
        double a = Math.sin(halfLon) * lonTerm + latTerm;
        return Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 2.0 * 6.3710088E06;
    }

    /**
     * Plane distance in the inputs' own units; (0,0) to (3,4) gives 5.
     */
    public static double euclideanDistance(double x1, double y1, double x2, double y2) {
        double dy = Math.pow(y2 - y1, 2.0);
        return Math.sqrt(Math.pow(x2 - x1, 2.0) + dy);
    }

    /**
     * The disposable is not kept, so this observer never disposes its subscription.
     */
    @Override
    public final void onSubscribe(RxDisposable disposable) {
    }

    @Override
    public final void onComplete() {
    }
}
