package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Context;
import android.widget.MediaController;

public final class VideoMediaController extends MediaController {

    public VideoMediaController(Context context) {
        super(context);
    }

    /**
     * Only the default 3000 ms request is stretched, to 2000000 ms (about 33 minutes); other
     * timeouts pass through.
     */
    @Override
    public final void show(int timeout) {
        if (timeout == 3000) timeout = 2000000; // keep the controls shown instead of the default timeout
        super.show(timeout);
    }
}
