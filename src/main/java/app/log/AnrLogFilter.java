package app.log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Allows finding anr log files only
 * 
 */
public final class AnrLogFilter implements FilenameFilter {

    /**
     * Singleton instance of the {@link AnrLogFilter}.
     */
    public static final AnrLogFilter INSTANCE = new AnrLogFilter();
    
    /**
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File dir, String filename) {
        // Accepts only names made of the anr_log_ prefix, one or more digits and the .json suffix,
        // such as anr_log_42.json; the directory is ignored.
        String pattern = String.format("^%s[0-9]+.json$", "anr_log_");
        Pattern pat = Pattern.compile(pattern);
        return(pat.matcher(filename).matches());
    }
    

}
