/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthToken (Twitter Kit is not
 * served by Maven Central): the OAuth token and secret of a signed-in user.
 */
package com.twitter.sdk.android.core;

public final class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
