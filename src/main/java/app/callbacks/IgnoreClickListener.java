/*
 * Dialog button listener whose click handler is empty.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class IgnoreClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
