/*
 * Times each HTTP request under a key from the KeyFormatter and counts failures under a separate
 * key, both tagged with a fixed feed name.
 */
package app.httpmetrics;

import java.io.IOException;

import metrics.LoggerFactory2;
import metrics.RequestTimer;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

public final class MetricsRequestExecutor extends HttpRequestExecutor {
    public final LoggerFactory2 metrics;

    public final String feedName;

    public final KeyFormatter keyFormatter;

    public MetricsRequestExecutor(LoggerFactory2 loggerFactory2, KeyFormatter keyFormatter) {
        // Waits up to 3000 ms for a 100-continue reply before sending a request body.
        super(3000);
        this.metrics = loggerFactory2;
        this.keyFormatter = keyFormatter;
        this.feedName = "gtfs-realtime-feed-loader";
    }

    @Override
    public final HttpResponse execute(HttpRequest httpRequest, HttpClientConnection httpClientConnection, HttpContext httpContext) throws HttpException, IOException {
        RequestTimer startTimer = this.metrics.startTimer(this.keyFormatter.formatRequestKey(this.feedName, httpRequest));
        RequestTimer.Scope start = new RequestTimer.Scope(startTimer, startTimer.startTime);
        try {
            return super.execute(httpRequest, httpClientConnection, httpContext);
        } catch (HttpException | IOException e) {
            // Only HttpException and IOException are counted; they are rethrown unchanged, so
            // callers see the same failure.
            this.metrics.failureCounter(this.keyFormatter.formatError(this.feedName, e)).increment();
            throw e;
        } finally {
            // Stopping in finally records time for successful and failing requests alike.
            start.stop();
        }
    }
}
