package http;

import java.io.IOException;

/**
 * Receives the answer of an enqueued call, or the failure that prevented one.
 */
public interface HttpCallback {
    void onFailure(IOException e);

    void onResponse(HttpResponse2 response) throws IOException;
}
