package http;

/**
 * Media type of a request body built from a string.
 */
public final class HttpMediaType extends ContentType {

    private HttpMediaType(ContentType parsed) {
        super(parsed.text, parsed.type, parsed.subtype, parsed.charset);
    }

    /**
     * Parses the text; null when it has no "type/subtype" part.
     */
    public static HttpMediaType parse(String text) {
        ContentType parsed = ContentType.parse(text);
        return parsed == null ? null : new HttpMediaType(parsed);
    }
}
