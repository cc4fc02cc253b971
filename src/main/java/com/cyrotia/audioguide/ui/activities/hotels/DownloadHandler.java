/*
 * A Handler bound to the looper given to its constructor, with an empty message callback, so it
 * only serves to run Runnables posted to that looper's thread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class DownloadHandler extends Handler {
    public DownloadHandler(Looper looper) {
        super(looper);
    }

    /**
     * Subclasses must implement this to receive messages.
     */
    @Override
    public final void handleMessage(Message msg) {
    }

}
