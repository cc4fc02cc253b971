/*
 * Runs one HttpRequest over HttpURLConnection and returns an HttpResponse2 whose body is read
 * fully into memory. execute applies the timeout to connecting and reading, sets method, headers
 * and any body, reads the success or error stream and disconnects in every case; enqueue runs the
 * same execute on the executor and reports to an HttpCallback.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A call made with HttpURLConnection, either at once (execute) or on the client's executor
 * (enqueue).
 */
public final class HttpCall implements Call {
    public final HttpRequest request;
    public final Executor executor;
    public final int timeoutMillis;

    public HttpCall(HttpRequest request, Executor executor, int timeoutMillis) {
        this.request = request;
        this.executor = executor;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Runs the call in the background and hands the answer or the failure to the callback on
     * that thread.
     */
    public void enqueue(final HttpCallback callback) {
        // A failed execute goes to onFailure and returns, so onResponse is never called without an
        // answer.
        executor.execute(() -> {
            HttpResponse2 response;
            try {
                response = execute();
            } catch (IOException e) {
                callback.onFailure(e);
                return;
            }
            // An IOException thrown by onResponse is also passed to onFailure; other exceptions
            // from the callback are not caught here.
            try {
                callback.onResponse(response);
            } catch (IOException e) {
                callback.onFailure(e);
            }
        });
    }

    public HttpResponse2 execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod(request.method);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                // A Content-Type header set on the request wins; the body's type is added only
                // when none was given.
                if (request.body.contentType() != null && !request.headers.containsKey("Content-Type")) {
                    connection.setRequestProperty("Content-Type", request.body.contentType().toString());
                }
                byte[] data = request.body.bytes();
                connection.setDoOutput(true);
                // Fixed-length mode sends the array's size as the length instead of buffering the
                // body in the connection.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null when there
            // is no body; that case yields an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = in == null ? new byte[0] : readAll(in);
            String type = connection.getContentType();
            // A Content-Type that parse rejects leaves the body with a null type, so
            // ChatSync.string falls back to UTF-8.
            ChatSync body = new ChatSync(type == null ? null : ContentType.parse(type), content);
            return new HttpResponse2(code, connection.getResponseMessage(), body);
        } finally {
            // Runs on failure too; the body was already copied, so the response does not need the
            // connection.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
