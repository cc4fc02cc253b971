/*
 * A dialog click listener whose onClick does nothing, used as the "no" action of the delete
 * confirmation.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Left blank

    }

}
