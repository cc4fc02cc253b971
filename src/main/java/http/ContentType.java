/*
 * Parses a media-type header value into lower-cased type and subtype plus an unquoted charset
 * parameter, and keeps the original text, which toString returns so HttpCall sends the header as
 * given.
 */
package http;

import java.util.Locale;

/**
 * A media type such as "application/json; charset=UTF-8": type, subtype and the charset
 * parameter (null when absent).
 */
public class ContentType {
    public final String text;
    public final String type;
    public final String subtype;
    public final String charset;

    protected ContentType(String text, String type, String subtype, String charset) {
        this.text = text;
        this.type = type;
        this.subtype = subtype;
        this.charset = charset;
    }

    /**
     * Parses the text; null when it has no "type/subtype" part.
     */
    public static ContentType parse(String text) {
        // Example: "Text/HTML; Charset=\"utf-8\"" splits into "Text/HTML" and "
        // Charset=\"utf-8\"", giving type text, subtype html and charset utf-8, whose case is
        // kept.
        String[] parts = text.split(";");
        String[] typeParts = parts[0].trim().split("/");
        if (typeParts.length != 2 || typeParts[0].isEmpty() || typeParts[1].isEmpty()) {
            return null;
        }
        String charset = null;
        for (int i = 1; i < parts.length; i++) {
            String parameter = parts[i].trim();
            int eq = parameter.indexOf('=');
            // eq > 0 skips parameters with no name; when charset appears more than once, the last
            // one wins.
            if (eq > 0 && parameter.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                charset = parameter.substring(eq + 1).trim();
                // The length check keeps a lone quote character from being stripped as a pair.
                if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
                    charset = charset.substring(1, charset.length() - 1);
                }
            }
        }
        return new ContentType(text, typeParts[0].trim().toLowerCase(Locale.US),
                typeParts[1].trim().toLowerCase(Locale.US), charset);
    }

    @Override
    public String toString() {
        return text;
    }
}
