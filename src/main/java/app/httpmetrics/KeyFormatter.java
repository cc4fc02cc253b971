/*
 * Builds metric names for timing a request and counting its failures.
 */
package app.httpmetrics;

import org.apache.http.HttpRequest;

public interface KeyFormatter {
    String formatError(String str, Exception exc);

    String formatRequestKey(String str, HttpRequest httpRequest);
}
