package app.net;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;

/**
 * Facts about a resource URL: whether it names a directory and when it was last modified. file:
 * and jar: URLs are answered from the file system and the jar index.
 */
public final class UrlInfo {

    public static boolean isDirectory(URL url) {
        String protocol = url.getProtocol();
        try {
            if ("file".equals(protocol)) {
                return new File(url.toURI()).isDirectory();
            }
            if ("jar".equals(protocol)) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                JarEntry entry = connection.getJarEntry();
                if (entry == null) {
                    return true;
                }
                if (entry.isDirectory()) {
                    return true;
                }
                // Some jars have no directory entries; a directory then shows as a prefix.
                return connection.getJarFile().getEntry(entry.getName() + "/") != null;
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return false;
        }
        throw new IllegalArgumentException("Unsupported protocol " + protocol + " for resource " + url);
    }

    /**
     * Milliseconds since the epoch, 0 when unknown.
     */
    public static long getLastModified(URL url) {
        try {
            if ("file".equals(url.getProtocol())) {
                return new File(url.toURI()).lastModified();
            }
            URLConnection connection = url.openConnection();
            if (connection instanceof JarURLConnection) {
                JarEntry entry = ((JarURLConnection) connection).getJarEntry();
                return entry == null ? 0 : entry.getTime();
            }
            return connection.getLastModified();
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return 0;
        }
    }
}
