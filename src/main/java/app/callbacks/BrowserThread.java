package app.callbacks;

import com.cyrotia.audioguide.ui.activities.BrowserActivity;

/** Поток, связанный с активностью браузера. */
public final class BrowserThread extends Thread {
    /** Активность браузера. */
    public BrowserActivity browser;
}
