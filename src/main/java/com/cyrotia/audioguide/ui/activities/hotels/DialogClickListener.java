/*
 * Dialog click listener shared as two fixed instances, told apart by variant.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public static final DialogClickListener FIRST = new DialogClickListener(0);
    public static final DialogClickListener SECOND = new DialogClickListener(1);
    public final int variant;

    public DialogClickListener(int i) {
        this.variant = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both variants only read HotelInfoHotelAndCityEnterActivity.isActive into an unused local
        // and return, ignoring the dialog and the button index.
        switch (this.variant) {
            case 0: {
                boolean active = HotelInfoHotelAndCityEnterActivity.isActive;
                return;
            }
            default: {
                boolean active = HotelInfoHotelAndCityEnterActivity.isActive;
                return;
            }
        }
    }
}
