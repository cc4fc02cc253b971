package com.cyrotia.audioguide.ui.activities.hotels;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import java.util.Locale;

public final class GeolocationChromeClient extends WebChromeClient {
    private final String pageOrigin;

    public GeolocationChromeClient() {
        this(null);
    }

    public GeolocationChromeClient(String pageUrl) {
        this.pageOrigin = originOf(pageUrl);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissions.Callback callback) {
        String origin = originOf(str);
        boolean allow = origin != null && origin.equals(this.pageOrigin);
        // The false flag asks WebView not to remember the decision, so each later request is
        // checked again.
        callback.invoke(str, allow, false);
    }

    private static String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        int port = uri.getPort();
        if (port == -1) {
            // An https URL without an explicit port gets 443 and an http one gets 80, so explicit
            // and implied default ports compare equal; other schemes keep -1.
            port = "https".equalsIgnoreCase(scheme) ? 443 : "http".equalsIgnoreCase(scheme) ? 80 : -1;
        }
        return (scheme + "://" + host + ":" + port).toLowerCase(Locale.ROOT);
    }
}
