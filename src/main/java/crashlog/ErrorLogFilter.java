/*
 * Filename filter that accepts crash log files named error_log_ followed by digits and .json.
 */
package crashlog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public final class ErrorLogFilter implements FilenameFilter {
    public static final ErrorLogFilter INSTANCE = new ErrorLogFilter();

    @Override
    public final boolean accept(File file, String name) {
        // The pattern is compiled on every call; error_log_7.json is accepted, while
        // error_log_.json, which has no digits, is not.
        String regex = String.format("^%s[0-9]+.json$", "error_log_");
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(name).matches();
    }
}
