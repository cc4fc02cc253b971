/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException (Twitter Kit is not
 * served by Maven Central).
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
