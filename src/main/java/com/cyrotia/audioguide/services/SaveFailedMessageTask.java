/*
 * When run, shows the localized save_comment_failed string as a toast, reading resources through
 * AGApplication.instance so it needs no context.
 */
package com.cyrotia.audioguide.services;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class SaveFailedMessageTask implements Runnable {

    @Override
    public void run() {
        AGActionBarActivity.showToast(AGApplication.instance.getResources().getString(R.string.save_comment_failed));
    }
}
