/*
 * When run, shows the localized video_saved string as a toast, reading resources through
 * AGApplication.instance so it needs no context.
 */
package com.cyrotia.audioguide.services;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class VideoSavedMessageTask implements Runnable {
    @Override
    public void run() {
        AGActionBarActivity.showToast(AGApplication.instance.getResources().getString(R.string.video_saved));
    }
}
