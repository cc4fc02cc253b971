/*
 * Gathers unrelated static helpers plus one shared instance that joins a converter chain and
 * listens for state changes. The helpers filter points of interest by title, show centred long
 * toasts, build Caffeine loading caches, look up cursor columns, test HTTP methods, check
 * arguments and rethrow fatal errors. The int arrays hold attribute resource ids in a fixed order.
 * The static helpers keep no state of their own, so they can be called in any order.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.stfalcon.chatkit.R;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import converter.ThrowableConverter;
import core.LoggingContext;
import flags.AppFlags;
import pattern.ChainProcessor;
import pattern.Converter;
import app.poi.PoiItem;
import state.StateMonitor;

public class ResourceIds implements ChainProcessor, StateMonitor.Listener {
    /**
     * Attribute ids in a fixed order; anything that indexes into this array relies on that order
     * staying unchanged.
     */
    public static final int[] siStyleableIds = new int[]{R.attr.siArrowPosition, R.attr.siBorderAlpha, R.attr.siBorderColor, R.attr.siBorderType, R.attr.siBorderWidth, R.attr.siForeground, R.attr.siRadius, R.attr.siShape, R.attr.siSquare, R.attr.siStrokeCap, R.attr.siStrokeJoin, R.attr.siStrokeMiter, R.attr.siTriangleHeight};

    public static final int[] umanoStyleableIds = new int[]{com.cyrotia.audioguide.london.R.attr.umanoAnchorPoint, com.cyrotia.audioguide.london.R.attr.umanoClipPanel, com.cyrotia.audioguide.london.R.attr.umanoDragView, com.cyrotia.audioguide.london.R.attr.umanoFadeColor, com.cyrotia.audioguide.london.R.attr.umanoFlingVelocity, com.cyrotia.audioguide.london.R.attr.umanoInitialState, com.cyrotia.audioguide.london.R.attr.umanoOverlay, com.cyrotia.audioguide.london.R.attr.umanoPanelHeight, com.cyrotia.audioguide.london.R.attr.umanoParallaxOffset, com.cyrotia.audioguide.london.R.attr.umanoShadowHeight};

    public static final int[] nameIdTagAttrs = {android.R.attr.name, android.R.attr.id, android.R.attr.tag};

    public static final int[] nameTagAttrs = {android.R.attr.name, android.R.attr.tag};

    /**
     * Shared instance, created when the class is first initialised.
     */
    public static final ResourceIds INSTANCE = new ResourceIds();

    @Override
    public void setEnabled(boolean enabled) {
        // Only switching on has an effect; passing false leaves the flag as it was.
        if (enabled) {
            AppFlags.resourceIdsEnabled = true;
        }
    }


    /**
     * A null or empty list falls back to the destination POIs from AppData. A blank query returns
     * every destination POI, not the given list. Otherwise titles are matched as lower-case
     * substrings: query "tow" keeps "Tower Bridge", because "tower bridge" contains "tow". A null
     * query throws NullPointerException, and items with a null title are skipped.
     */
    public static List<PoiItem> filterPois(String query, List<PoiItem> list) {
        ArrayList<PoiItem> arrayList = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            list = AppData.getInstance().getDestAGPOIs();
        }
        if (!query.isEmpty()) {
            for (PoiItem poiItem : list) {
                // The title is lower-cased with the app's configured locale, but the query uses
                // the JVM default locale.
                if (poiItem.getTitle() != null && poiItem.getTitle().toLowerCase(AGApplication.instance.getResources().getConfiguration().locale).contains(query.toLowerCase())) {
                    arrayList.add(poiItem);
                }
            }
        } else {
            arrayList.addAll(AppData.getInstance().getDestAGPOIs());
        }
        return arrayList;
    }

    // Appends a throwable converter to the end of the chain unless the last one already is one
    @Override
    public void attachToChain(LoggingContext context, Converter head) {
        // A null head throws. Only the tail converter is checked, so a ThrowableConverter earlier
        // in the chain does not stop another being appended.
        if (head != null) {
            while (true) {
                Converter next = (Converter) head.next;
                if (next == null) {
                    ThrowableConverter converter = new ThrowableConverter();
                    if (!(head instanceof ThrowableConverter)) {
                        head.setNext(converter);
                    }
                    return;
                } else {
                    head = next;
                }
            }
        } else {
            throw new IllegalArgumentException("Empty converter chain");
        }
    }

    /**
     * Duration 1 is Toast.LENGTH_LONG, and gravity 17 is Gravity.CENTER.
     */
    public static void showToast(Context context, String text) {
        Toast makeText = Toast.makeText(context, text, 1);
        makeText.setGravity(17, 0, 0);
        makeText.show();
    }

    /**
     * Uses the application instance rather than a caller context. Size 1 scales the text to 1.3x
     * and size 2 to 1.7x; any other value keeps 1.0x.
     */
    public static void showSizedToast(String text, int size) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        float f = 1.0f;
        if (size == 1) {
            f = 1.3f;
        } else if (size == 2) {
            f = 1.7f;
        }
        // The span covers the whole text, from 0 to its length.
        spannableStringBuilder.setSpan(new RelativeSizeSpan(f), 0, text.length(), 0);
        Toast makeText = Toast.makeText(AGApplication.instance, spannableStringBuilder, 1);
        makeText.setGravity(17, 0, 0);
        makeText.show();
    }

    // Builds the cache the builder's settings describe; an async cache is seen through its
    // synchronous view
    public static LoadingCache newCache(Caffeine builder, CacheLoader loader, boolean async) {
        // Only the builder is checked here, so a null builder fails before either build path runs.
        Objects.requireNonNull(builder);
        return async ? builder.buildAsync(loader).synchronous() : builder.build(loader);
    }


    /**
     * Tries the plain name first and then the backtick-quoted form: "name" that is missing is
     * looked up as "`name`". If both are absent, getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public static int getColumnIndexSafe(Cursor cursor, String column) {
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex >= 0) {
            return columnIndex;
        }
        return cursor.getColumnIndexOrThrow('`' + column + '`');
    }

    public static boolean isBodyAllowed(String method) {
        // The comparison is case-sensitive, so "get" counts as allowing a body. A null method
        // throws NullPointerException.
        return !method.equals("GET") && !method.equals("HEAD");
    }


    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * Returns its argument so it can be used inline. A null argument throws NullPointerException
     * carrying the fixed message.
     */
    public static Object checkNotNull(Object obj) {
        Objects.requireNonNull(obj, "Argument must not be null");
        return obj;
    }

    /**
     * Rethrows VirtualMachineError (such as OutOfMemoryError), ThreadDeath and LinkageError
     * unchanged. Any other throwable returns normally, so the caller goes on to handle it.
     */
    public static void rethrowFatal(Throwable throwable) {
        if (throwable instanceof VirtualMachineError) {
            VirtualMachineError virtualMachineError = (VirtualMachineError) throwable;
            throw virtualMachineError;
        } else if (throwable instanceof ThreadDeath) {
            ThreadDeath threadDeath = (ThreadDeath) throwable;
            throw threadDeath;
        } else if (throwable instanceof LinkageError) {
            LinkageError linkageError = (LinkageError) throwable;
            throw linkageError;
        }
    }

}
