/*
 * Empty marker whose instances are matched by identity in lists.
 */
package com.cyrotia.audioguide.ui.components;

public final class PlaybackToken {

    public PlaybackToken() {
    }
}
