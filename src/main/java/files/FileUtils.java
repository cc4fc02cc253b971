package files;

import java.io.File;

/**
 * Directory helpers for the chat media folders.
 */
public final class FileUtils {

    /**
     * Creates the directory and its missing parents; an existing directory is left as it is.
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
