/*
 * Writes each progress string into the held TextView and redraws it, and does nothing when the
 * view is null.
 */
package com.cyrotia.audioguide.ui.activities.green;

import android.widget.TextView;

/**
 * Shows the certificate download progress posted through GreenCallbackRunnable (kind 0).
 */
public final class GreenLoadProgressHandler {
    public final TextView progressView;

    public GreenLoadProgressHandler(TextView progressView) {
        this.progressView = progressView;
    }

    public void updateLoadProgress(String progress) {
        if (progressView != null) {
            progressView.setText(progress);
            progressView.invalidate();
        }
    }
}
