/*
 * TimerTask that dismisses the given dialog when the Timer runs it.
 */
package app.callbacks;

import android.app.Dialog;

import java.util.TimerTask;

public final class DialogDismissTask extends TimerTask {
    public final Dialog dialog;

    public DialogDismissTask(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.dismiss();
    }
}
