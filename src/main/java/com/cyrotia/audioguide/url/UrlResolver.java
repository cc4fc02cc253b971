/*
 * Resolution runs in two steps: followRedirects asks the server, with HEAD requests, where the
 * link leads, and parse splits the final address into the two ids. resolveUrl runs both on a new
 * thread, since network calls are not allowed on the main thread, and hands the pair to the
 * listener on the UI thread.
 */
package com.cyrotia.audioguide.url;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves an app link: follows its redirects (short links) to the final address, then reads the
 * partner and city from its query, e.g. "...?hotel_&lt;partnerId&gt;_&lt;cityId&gt;" or
 * "...?destination_&lt;cityId&gt;" ('_', '|' and "%7C" separate, "dash" stands for '-').
 */
public final class UrlResolver {
    /**
     * After five hops the address reached so far is used as it is.
     */
    private static final int MAX_REDIRECTS = 5;

    private UrlResolver() {
    }

    public static void resolveUrl(final Activity activity, final String url, final UrlResolverListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] ids = parse(followRedirects(url));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUrlResolved(ids[0], ids[1]);
                    }
                });
            }
        }, "UrlResolver").start();
    }

    /** The address the link finally points at (the link itself when it cannot be followed). */
    static String followRedirects(String url) {
        String current = url;
        // Null and non-HTTP links, such as a custom-scheme link, are parsed without any network
        // call.
        if (current == null || !(current.startsWith("http://") || current.startsWith("https://"))) {
            return current;
        }
        for (int i = 0; i < MAX_REDIRECTS; i++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Anything but a 3xx answer with a Location header ends the chain at the current
                // address; a relative Location is resolved against the current address on the next
                // line.
                if (code < 300 || code >= 400 || location == null) {
                    return current;
                }
                current = new URL(new URL(current), location).toString();
            } catch (Exception e) {
                // A failed request, e.g. a timeout after 10 s, also keeps the address reached so
                // far.
                return current;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return current;
    }

    /** {partnerId, cityId} named by the link's query. */
    static String[] parse(String url) {
        String[] ids = new String[2];
        if (url == null) {
            return ids;
        }
        int q = url.indexOf('?');
        String query = q >= 0 ? url.substring(q + 1) : url.substring(url.lastIndexOf('/') + 1);
        // Example: "...?hotel_12dash3_7" splits into hotel, 12dash3, 7, giving partner "12-3" and
        // city "7"; "?destination_5" gives only city "5". For each id the first match wins and
        // later keys are ignored.
        String[] parts = query.replace("%7C", "|").replace("_", "|").split("\\|");
        for (int i = 0; i + 1 < parts.length; i++) {
            String key = parts[i];
            String value = parts[i + 1].replace("dash", "-");
            if ((key.equals("hotel") || key.equals("partner")) && ids[0] == null) {
                ids[0] = value;
                if (i + 2 < parts.length && ids[1] == null) {
                    ids[1] = parts[i + 2].replace("dash", "-");
                }
            } else if ((key.equals("destination") || key.equals("city")) && ids[1] == null) {
                ids[1] = value;
            }
        }
        return ids;
    }
}
