/*
 * Collects static helpers for the guide's UI and crash reporting. They include a title rewriter
 * that strips parenthesised text and rewrites words, and stack-trace formatters that trim frames
 * shared with an enclosing trace. There are also point-of-interest icon selection and small
 * character and collection utilities. The single INSTANCE also acts as a task callback: once a
 * task reports it is enabled, it gathers stored error reports from disk, sorts them and uploads up
 * to 1000 as JSON. INSTANCE doubles as a product builder, and the static methods share no state,
 * so they may be called in any order.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.stfalcon.chatkit.R;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.mobile.Poi;

import app.imageloader.BitmapDecoder;

import app.poi.PoiItem;

import collections.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import stacktrace.PackagingInfo;
import stacktrace.StackFrame;

import core.Restrictions;
import core.ProgressAsyncTask;

import app.log.AnrFiles;

import org.json.JSONArray;

import spatial.RadiusFilter;

import conditions.Condition;

import shield.Shieldable;
import shield.CrashReportingConfig;
import shield.ShieldRegistry;

import crashlog.ErrorLogFilter;
import crashlog.ErrorReport;
import crashlog.ErrorReportComparator;
import crashlog.UploadCallback;

import components.Component;
import building.ProductBuilder;
import products.Product;
import defaults.DefaultProduct;

public class GuideUtils implements Component, ProgressAsyncTask.Callback, ProductBuilder {
    // Adds stress marks and expands abbreviations in a title.
    public static String normalizeTitle(String title) {
        // Callers must pass a non-null title, since length() is called on it. An empty title skips
        // the conversion and the parenthesis removal and goes straight to the replacements.
        if (title.length() != 0) {
            title = BitmapDecoder.convert(title);
            // The lazy ".*?" removes each parenthesised group on its own, so "A (x) B (y)" becomes
            // "A  B " instead of losing the " B " between the groups.
            title = title.replaceAll("\\(.*?\\)","");
        }
        // Apostrophes are stripped before the rules run, so only the apostrophes the rules below
        // insert survive. The rules apply in this order, and patterns ending in $ match only at
        // the end of the title.
        return title.replace("'", "")
                .replaceAll("замок", "заа'мок")
                .replaceAll("замка", "заа'мка")
                .replaceAll(" Полка$", " Палкаа")
                .replaceAll("запад", "заа'пад")
                .replaceAll("-на-Крови$", "-на-Кровии'")
                .replaceAll("Александринский театр", "Александриинский театр")
                .replaceAll("Белозерских", "Бело-зе'рских")
                .replaceAll("Александровская колонна", "Алекса'ндровская колонна")
                .replaceAll("Стрелка Васильевского Острова", "Стрелка Васии'льивского Оо'строва")
                .replaceAll("Таврический", "Таврии'ческий")
                .replaceAll("Меншиковский дворец", "Ме'ньшиковский дворец")
                .replaceAll(" им\\.", " имени")
                .replaceAll("А\\. С\\. Пушкину", "Александру Сергеевичу Пушкину")
                .replaceAll("С\\. М\\. Кирова", "Сергея Мироновича Кирова")
                .replaceAll(" пр\\.", " проспект")
                .replaceAll(" ул\\.", " улица")
                .replaceAll(" кв\\. м\\.", " квадратных метров")
                .replaceAll(" тыс\\.", " тысяч");
    }

    /**
     * Appends the throwable's trace to lines in the usual Java format and then recurses into its
     * causes. enclosingTrace is null for the outermost call and is the parent's trace for each
     * cause.
     */
    public static void addStackTrace(final List lines, final Throwable throwable, final StackTraceElement[] enclosingTrace) {
        final StackTraceElement[] stackTrace = throwable.getStackTrace();
        int commonFrames = 0;
        if (enclosingTrace != null) {
            // Frames are compared from the bottom of both traces. For example, a cause with 5
            // frames whose last 3 equal the last 3 of a 7-frame parent gives commonFrames 3.
            int i = stackTrace.length - 1;
            int j = enclosingTrace.length - 1;
            while (i >= 0 && j >= 0 && stackTrace[i].equals(enclosingTrace[j])) {
                ++commonFrames;
                --i;
                --j;
            }
        }
        final StringBuilder sb = new StringBuilder();
        String prefix;
        if (enclosingTrace != null) {
            prefix = "Caused by: ";
        } else {
            prefix = "";
        }
        final String header = sb.append(prefix).append(throwable.getClass().getName()).toString();
        String firstLine;
        if (throwable.getMessage() != null) {
            final StringBuilder withMessage = new StringBuilder(header).append(": ");
            withMessage.append(throwable.getMessage());
            firstLine = withMessage.toString();
        }
        else {
            firstLine = header;
        }
        lines.add(firstLine);
        // Only the frames not shared with the parent are printed, so in that example 2 "at" lines
        // are followed by "... 3 common frames omitted".
        for (int i = 0; i < stackTrace.length - commonFrames; ++i) {
            lines.add("\tat " + stackTrace[i].toString());
        }
        if (commonFrames != 0) {
            lines.add("\t... " + commonFrames + " common frames omitted");
        }
        final Throwable cause = throwable.getCause();
        if (cause != null) {
            // This throwable's trace, not the enclosing one, becomes the comparison base for the
            // next cause.
            addStackTrace(lines, cause, stackTrace);
        }
    }

    public static Drawable getPoiDrawable(final Context context, final PoiItem poiItem, final boolean selected, final boolean checkTags) {
        final Poi poi = poiItem.poi;
        // The hotel location marker comes from ResourceProvider, with the third argument chosen by
        // the selected flag. Every other point gets a bundled 48px icon.
        if (poi != null && poi.getId().equals("hotel_location")) {
            return ResourceProvider.getInstance().provideDrawableSignForMarker(poiItem, context, selected?2:0);
        }
        final int green_flag_48_selected = com.cyrotia.audioguide.london.R.drawable.attractions_48_selected;
        // Breaking out of this labelled block selects the eat-and-drink icon, while falling
        // through returns an attractions icon, selected or not. Tags are scanned only when
        // checkTags is set, the poi exists and its view type is not web, so web points and a null
        // poi always get an attractions icon.
        eatDrink: {
            if (checkTags && poi != null && !PoiViewType.web.equals(poi.getViewType())) {
                for (final String tag : poi.getTagKeys()) {
                    if (tag.startsWith(":s:eat_drink")) {
                        break eatDrink;
                    }
                }
            }
            if (!selected) {
                return context.getResources().getDrawable(com.cyrotia.audioguide.london.R.drawable.attractions_48);
            }
            return context.getResources().getDrawable(green_flag_48_selected);
        }
        return context.getResources().getDrawable(com.cyrotia.audioguide.london.R.drawable.eat_drink_48);
    }

    public static boolean isJava8() {
        String property = null;
        try {
            property = System.getProperty("java.specification.version");
        } catch (SecurityException ex) {}
        // A SecurityException leaves property null, so a denied read reports false. Any version
        // string starting with "1.8" counts.
        return property != null && property.startsWith("1.8");
    }

    public static boolean isWebPoi(final PoiItem poiItem) {
        return poiItem != null && poiItem.poi != null && PoiViewType.web.equals(poiItem.poi.getViewType());
    }

    /**
     * Appends " [location:version]" when the packaging info is exact and " ~[location:version]"
     * otherwise. A frame without packaging info adds nothing.
     */
    public static void appendSourceLocation(final StringBuilder sb, final StackFrame frame) {
        final PackagingInfo info = frame.packaging;
        if (info == null) {
            return;
        }
        String s;
        if (info.exact) {
            s = " [";
        }
        else {
            s = " ~[";
        }
        sb.append(s);
        sb.append(info.location);
        sb.append(':');
        sb.append(info.version);
        sb.append(']');
    }

    @Override
    public void onCompleted(final boolean enabled) {
        // Nothing happens unless the task reports enabled, crash reporting is enabled and no
        // restriction is active.
        if (enabled) {
            final HashSet<Shieldable> entries = ShieldRegistry.entries;
            if (CrashReportingConfig.isEnabled() && !Restrictions.isRestricted()) {
                final File reportDir = AnrFiles.getReportDir();
                final File[] listFiles;
                // A missing report directory is treated as an empty one, so an empty JSON array is
                // still sent.
                if (reportDir != null) {
                    listFiles = reportDir.listFiles(ErrorLogFilter.INSTANCE);
                }
                else {
                    listFiles = new File[0];
                }
                final ArrayList<ErrorReport> list = new ArrayList<ErrorReport>();
                for (int length = listFiles.length, i = 0; i < length; ++i) {
                    final File file = listFiles[i];
                    final ErrorReport report = new ErrorReport(file);
                    // Reports lacking a message or a timestamp are dropped before sorting.
                    if (report.message != null && report.timestamp != null) {
                        list.add(report);
                    }
                }
                CollectionUtils.sortWith(list, ErrorReportComparator.INSTANCE);
                final JSONArray jsonArray = new JSONArray();
                // At most the first 1000 sorted reports go into the JSON payload, while
                // UploadCallback receives the whole sorted list.
                for (int k = 0; k < list.size() && k < 1000; ++k) {
                    jsonArray.put(list.get(k));
                }
                AnrFiles.sendReports("error_reports", jsonArray, new UploadCallback(list));
            }
        }
    }

    /**
     * With ignoreCase, characters match if their upper-case forms are equal, or else if the
     * lower-case forms of those upper-case forms are equal. The second check covers characters
     * whose case mappings are not one-to-one. Without ignoreCase, only identical chars match.
     */
    public static final boolean charsEqual(final char first, final char second, final boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            final char upperCase = Character.toUpperCase(first);
            final char upperCase2 = Character.toUpperCase(second);
            if (upperCase != upperCase2 && Character.toLowerCase(upperCase) != Character.toLowerCase(upperCase2)) {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns a new list of the elements the condition accepts, in the collection's iteration
     * order. The condition is cast to RadiusFilter, so any other Condition type throws
     * ClassCastException on the first element, while an empty collection yields an empty list.
     */
    public static List filter(final Collection collection, final Condition condition) {
        final ArrayList<Object> list = new ArrayList<Object>();
        for (final Object e : collection) {
            if (((RadiusFilter) condition).isWithinRadius(e)) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Counts the trailing frames the two arrays share, comparing each StackFrame's element from
     * the end backwards, as addStackTrace does. A null for either array gives 0.
     */
    public static int countCommonFrames(final StackTraceElement[] elements, final StackFrame[] frames) {
        if (frames == null || elements == null) {
            return 0;
        }
        int count = 0;
        int i = elements.length - 1;
        for (int j = frames.length - 1; i >= 0 && j >= 0 && elements[i].equals(frames[j].element); --i, --j, ++count) {}
        return count;
    }

    /**
     * Appends one tab per level, and a zero or negative depth appends nothing.
     */
    public static void appendIndent(final StringBuilder sb, final int depth) {
        for (int i = 0; i < depth; ++i) {
            sb.append('\t');
        }
    }

    @Override
    public Product build() {
        return new DefaultProduct();
    }

    public static final int[] RECYCLER_ATTRS = new int[] {
            android.R.attr.orientation,
            android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability,
            R.attr.fastScrollEnabled,
            R.attr.fastScrollHorizontalThumbDrawable,
            R.attr.fastScrollHorizontalTrackDrawable,
            R.attr.fastScrollVerticalThumbDrawable,
            R.attr.fastScrollVerticalTrackDrawable,
            R.attr.layoutManager,
            R.attr.reverseLayout,
            R.attr.spanCount,
            R.attr.stackFromEnd
    };

    /**
     * Shared instance created once in the static initializer, for callers that need GuideUtils as
     * a Component, a task callback or a ProductBuilder.
     */
    public static final GuideUtils INSTANCE;

    static {
        INSTANCE = new GuideUtils();
    }
}
