/*
 * Dialog click listener that does nothing, whichever button is pressed.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class NoOpClickListener2 implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {

	}
}
