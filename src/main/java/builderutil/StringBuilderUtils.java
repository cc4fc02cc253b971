package builderutil;

/**
 * Starts a StringBuilder with five parts, for callers that keep appending.
 */
public final class StringBuilderUtils {

    public static StringBuilder build(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }
}
