package com.cyrotia.audioguide.data.hotels;

/**
 * Result of a backend call: the parsed response, or an error code. A null response code means
 * success; an HTTP error gives its status as text, and a failure without a status gives "".
 */
public class ResponseHolder<T> {
    private T response;
    private String responseCode;

    public ResponseHolder(T response) {
        this.response = response;
    }

    public ResponseHolder(T response, String responseCode) {
        this.response = response;
        this.responseCode = responseCode;
    }

    public T getResponse() {
        return response;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
