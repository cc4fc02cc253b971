/*
 * Dismiss listener, used through the shared INSTANCE, that only reads a static default value from
 * RemoteStartActivity when a dialog closes.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public static final DialogDismissListener INSTANCE = new DialogDismissListener();

    @Override
    public void onDismiss(DialogInterface dialog) {
        int defaultValue = RemoteStartActivity.DEFAULT_VALUE;
    }
}
