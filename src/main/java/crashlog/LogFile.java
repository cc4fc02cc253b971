package crashlog;

import java.io.File;

/**
 * A report kept in a file of the report folder.
 */
public abstract class LogFile {
    public final File file;

    protected LogFile(File file) {
        this.file = file;
    }
}
