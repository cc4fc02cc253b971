/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterConfig (Twitter Kit is not served
 * by Maven Central): the application context Twitter is initialised with.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public final class TwitterConfig {
    public final Context context;

    private TwitterConfig(Context context) {
        this.context = context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public TwitterConfig build() {
            return new TwitterConfig(context);
        }
    }
}
