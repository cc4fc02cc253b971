package app.imageloader;

import java.util.Locale;

/**
 * Turns the language codes of the app's data ("en", "de", "pt_BR", "zh-CN" ...) into locales.
 */
public final class LanguageUtils {
    /** English, the language the app falls back to. */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    private LanguageUtils() {
    }

    /**
     * Locale of a code with an optional country part after '_' or '-'; null for a null or empty
     * code.
     */
    public static Locale parseLocale(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String[] parts = trimmed.split("[_-]");
        String language = normalize(parts[0]);
        if (parts.length > 1 && !parts[1].isEmpty()) {
            return new Locale(language, parts[1].toUpperCase(Locale.ROOT));
        }
        return new Locale(language);
    }

    /** Like parseLocale, with DEFAULT_LOCALE for a missing code. */
    public static Locale toLocale(String code) {
        Locale locale = parseLocale(code);
        return locale != null ? locale : DEFAULT_LOCALE;
    }

    /**
     * Lower-case ISO 639 code; the legacy codes Java still reports ("iw", "in", "ji") become "he",
     * "id" and "yi".
     */
    public static String normalize(String language) {
        if (language == null) {
            return null;
        }
        String lang = language.trim().toLowerCase(Locale.ROOT);
        switch (lang) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                return lang;
        }
    }
}
