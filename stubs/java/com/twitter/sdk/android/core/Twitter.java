/*
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.Twitter (Twitter Kit is not served by
 * Maven Central). Twitter sign-in is an outside service: this only keeps the configuration the app
 * initialises it with.
 */
package com.twitter.sdk.android.core;

public final class Twitter {
    private static volatile Twitter instance;

    public final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    /** Keeps the first configuration; later calls change nothing. */
    public static void initialize(TwitterConfig config) {
        synchronized (Twitter.class) {
            if (instance == null) {
                instance = new Twitter(config);
            }
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Twitter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }
}
