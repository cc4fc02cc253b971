package http;

/**
 * An HTTP answer: status code, status message and body.
 */
public final class HttpResponse2 {
    public final int code;
    public final String message;
    public final ChatSync body;

    public HttpResponse2(int code, String message, ChatSync body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /**
     * True for status codes 200 to 299.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
