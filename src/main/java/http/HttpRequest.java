/*
 * Immutable request made through Builder, which collects url, method, headers and body; build
 * checks only that a url was set before copying them.
 */
package http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: URL, method, headers and an optional body.
 */
public final class HttpRequest {
    public final String url;
    public final String method;
    public final Map<String, String> headers;
    public final HttpRequestBody body;

    HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // Copying into a new LinkedHashMap keeps header order and detaches the request from later
        // builder changes, so one builder can make several requests.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        this.body = builder.body;
    }

    public static final class Builder {
        String url;
        String method = "GET";
        final Map<String, String> headers = new LinkedHashMap<>();
        HttpRequestBody body;

        /**
         * Sets a header, replacing an earlier value of the same name.
         */
        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Method and body are set together; by default the method is GET with a null body, which
         * HttpCall sends without output.
         */
        public Builder method(String method, HttpRequestBody body) {
            this.method = method;
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            // Only url lacks a default, so it is the one field checked.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
