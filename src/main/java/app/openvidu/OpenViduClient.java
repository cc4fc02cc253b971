package app.openvidu;

import android.util.Base64;

import http.HttpCallback;
import http.HttpRequest;
import http.HttpRequestBody;
import http.ServiceImpl;

import java.nio.charset.StandardCharsets;

/**
 * Client of the OpenVidu server's REST API: every request goes to baseUrl + path with the
 * server's Basic credentials ("OPENVIDUAPP:" + secret), and the answer comes back to the callback.
 */
public class OpenViduClient {

    public final String baseUrl;
    public final String basicAuth;
    public final ServiceImpl client = new ServiceImpl();

    public OpenViduClient(String baseUrl, String secret) {
        this.baseUrl = baseUrl;
        this.basicAuth = "Basic " + Base64.encodeToString(("OPENVIDUAPP:" + secret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Sends method (GET, POST ...) to path with body (null for none) and hands the response or the
     * failure to callback on the client's thread.
     */
    public void sendRequest(String path, String method, HttpRequestBody body, HttpCallback callback) {
        HttpRequest request = new HttpRequest.Builder()
                .url(baseUrl + path)
                .header("Authorization", basicAuth)
                .header("Content-Type", "application/json")
                .method(method, body)
                .build();
        client.newCall(request).enqueue(callback);
    }
}
