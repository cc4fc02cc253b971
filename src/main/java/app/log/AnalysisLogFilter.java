/*
 * Accepts only file names made of analysis_log_, one or more digits and .json, such as
 * analysis_log_42.json; the directory argument is ignored, and the pattern is rebuilt on every
 * call.
 */
package app.log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Allows finding analysis log files only
 * 
 */
public final class AnalysisLogFilter implements FilenameFilter {
    
    public static final AnalysisLogFilter INSTANCE = new AnalysisLogFilter();

    /**
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File dir, String filename) {
        String pattern = String.format("^%s[0-9]+.json$", "analysis_log_");
        Pattern pat = Pattern.compile(pattern);
        return(pat.matcher(filename).matches());
    }

}
