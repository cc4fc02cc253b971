package stubs.backend;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in setting, not part of the app: the app's backend (the hosts under the reserved ".example" domain) and
 * its map tile address 203.0.113.10 can't be had here. When the system property {@code backend.url} is set
 * (for example {@code http://127.0.0.1:8089}, where {@link BackendServer} listens), every http(s) URL of those
 * hosts is opened at that address instead, with its path and query kept. Unset, the code's own URLs stay.
 */
public final class BackendRedirect {

    public static final String PROPERTY = "backend.url";
    private static final String TILE_ADDRESS = "203.0.113.10";
    private static volatile boolean installed;

    private BackendRedirect() {
    }

    /** Installs the redirect for this JVM, once; does nothing while {@code backend.url} is unset. */
    public static synchronized void install() {
        if (installed || System.getProperty(PROPERTY) == null) {
            return;
        }
        try {
            URLStreamHandler http = defaultHandler("http");
            URLStreamHandler https = defaultHandler("https");
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new Redirecting(http, http, https)
                    : "https".equals(protocol) ? new Redirecting(https, http, https) : null);
        } catch (Error alreadySet) {
            // an earlier application in this JVM installed it; it reads the property on each connection
        }
        installed = true;
    }

    /** The address that {@code url} is opened at: the backend stand-in for the app's hosts, else itself. */
    public static String target(URL url) {
        String base = System.getProperty(PROPERTY);
        String host = url.getHost();
        if (base == null || !(host.endsWith(".example") || host.equals(TILE_ADDRESS))) {
            return null;
        }
        return base.replaceAll("/+$", "") + url.getFile();
    }

    /** For URLs that the app opens with a client of its own (the map tiles): the address to use. */
    public static String rewrite(String url) {
        try {
            String target = target(new URL(url));
            return target != null ? target : url;
        } catch (IOException e) {
            return url;
        }
    }

    private static URLStreamHandler defaultHandler(String protocol) {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol." + protocol + ".Handler")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("needs --add-exports java.base/sun.net.www.protocol." + protocol
                    + "=ALL-UNNAMED", e);
        }
    }

    private static final class Redirecting extends URLStreamHandler {
        private final URLStreamHandler fallback;
        private final URLStreamHandler http;
        private final URLStreamHandler https;

        Redirecting(URLStreamHandler fallback, URLStreamHandler http, URLStreamHandler https) {
            this.fallback = fallback;
            this.http = http;
            this.https = https;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String target = target(url);
            URL real = target == null ? new URL(null, url.toString(), fallback)
                    : new URL(null, target, target.startsWith("https") ? https : http);
            return proxy == null ? real.openConnection() : real.openConnection(proxy);
        }
    }
}
