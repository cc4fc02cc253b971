package http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP client: makes calls for requests and runs enqueued calls on its own threads.
 */
public final class ServiceImpl {
    public static final int TIMEOUT_MILLIS = 30000;

    public final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "http-client");
        thread.setDaemon(true);
        return thread;
    });

    public HttpCall newCall(HttpRequest request) {
        return new HttpCall(request, executor, TIMEOUT_MILLIS);
    }
}
