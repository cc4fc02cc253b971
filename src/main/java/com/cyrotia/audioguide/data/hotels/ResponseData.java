package com.cyrotia.audioguide.data.hotels;

import java.util.HashMap;
import java.util.Map;

/**
 * Raw reply of a backend call: the HTTP status and the JSON object it returned.
 */
public class ResponseData {
    private int code;
    private Map<String, Object> body;

    public ResponseData() {
        body = new HashMap<>();
    }

    public ResponseData(int code, Map<String, Object> body) {
        this.code = code;
        this.body = body != null ? body : new HashMap<String, Object>();
    }

    public int getCode() {
        return code;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
