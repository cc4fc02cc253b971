/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Result (Twitter Kit is not served by
 * Maven Central): the data a successful request returned.
 */
package com.twitter.sdk.android.core;

public final class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
