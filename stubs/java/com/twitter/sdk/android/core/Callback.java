/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Callback (Twitter Kit is not served by
 * Maven Central): told once whether a Twitter request succeeded or failed.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
