/*
 * Runnable that hides the given RelativeLayout with visibility 8, View.GONE, so it takes no layout
 * space.
 */
package app.callbacks;

import android.widget.RelativeLayout;

public final class HideLayoutRunnable implements Runnable {
    public final RelativeLayout layout;

    public HideLayoutRunnable(RelativeLayout relativeLayout) {
        this.layout = relativeLayout;
    }

    @Override
    public final void run() {
        this.layout.setVisibility(8);
    }
}
