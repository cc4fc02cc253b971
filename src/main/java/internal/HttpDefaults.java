package internal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Defaults of the HTTP client.
 */
public final class HttpDefaults {
    /** Charset of bodies whose content type names none. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
}
