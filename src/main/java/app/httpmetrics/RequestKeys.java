/*
 * Derives the URI and method parts that the KeyFormatter classes join into metric names under the
 * HttpClient class name.
 */
package app.httpmetrics;

import java.net.URI;
import java.net.URISyntaxException;

import metrics.LoggerFactory2;

import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;

public final class RequestKeys {

    public static final int ZERO = 0;

    public static String keyWithoutQuery(String metricName, HttpRequest httpRequest) {
        try {
            // A GET to host h, path /feed, query x=1 gives metricName, the URI ending at /feed,
            // and get-requests; a URI that cannot be rebuilt becomes an IllegalArgumentException.
            return LoggerFactory2.metricKey(HttpClient.class.getName(), new String[]{metricName, new URIBuilder(requestUri(httpRequest)).removeQuery().build().toString(), methodMetricName(httpRequest)});
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String keyWithPath(String str, HttpRequest httpRequest) {
        return LoggerFactory2.metricKey(HttpClient.class.getName(), new String[]{str, new URIBuilder(requestUri(httpRequest)).getPath(), methodMetricName(httpRequest)});
    }

    public static String methodMetricName(HttpRequest httpRequest) {
        // POST becomes post-requests; toLowerCase follows the default locale.
        return httpRequest.getRequestLine().getMethod().toLowerCase() + "-requests";
    }

    public static URI requestUri(HttpRequest httpRequest) {
        // Wrappers are unwrapped recursively, so the original request's URI is used; otherwise the
        // request-line URI is parsed, and URI.create throws IllegalArgumentException on bad
        // syntax.
        if (httpRequest instanceof HttpRequestWrapper) {
            return requestUri(((HttpRequestWrapper) httpRequest).getOriginal());
        }
        return httpRequest instanceof HttpUriRequest ? ((HttpUriRequest) httpRequest).getURI() : URI.create(httpRequest.getRequestLine().getUri());
    }
}
