/*
 * Dialog button listener whose click has no effect of its own.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class NoOpDialogClickListener2 implements android.content.DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
