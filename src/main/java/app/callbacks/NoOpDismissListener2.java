/*
 * Dialog dismiss listener whose callback does nothing when the dialog closes.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class NoOpDismissListener2 implements DialogInterface.OnDismissListener {
	@Override
	public final void onDismiss(DialogInterface dialog) {
	}
}
