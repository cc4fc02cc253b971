package worklog;

/**
 * Builds log tags with a common prefix, cut to the 23 characters android.util.Log accepts.
 */
public final class TagFormatter {
    private static final String PREFIX = "WM-";
    private static final int MAX_TAG_LENGTH = 23;

    public static String createTag(String tag) {
        StringBuilder sb = new StringBuilder(MAX_TAG_LENGTH);
        sb.append(PREFIX);
        int room = MAX_TAG_LENGTH - PREFIX.length();
        sb.append(tag.length() > room ? tag.substring(0, room) : tag);
        return sb.toString();
    }
}
