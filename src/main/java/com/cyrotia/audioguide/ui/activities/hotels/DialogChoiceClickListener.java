/*
 * Dialog click listener shared as three fixed instances, told apart by variant.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class DialogChoiceClickListener implements DialogInterface.OnClickListener {
    public static final DialogChoiceClickListener FIRST = new DialogChoiceClickListener(0);
    public static final DialogChoiceClickListener SECOND = new DialogChoiceClickListener(1);
    public static final DialogChoiceClickListener THIRD = new DialogChoiceClickListener(2);
    public final int variant;

    public DialogChoiceClickListener(int i) {
        this.variant = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Every variant only reads HotelInfoHotelAndCityEnterActivity.isActive into an unused
        // local and returns. The dialog and the index of the pressed button are not used, so a
        // click has no further effect here.
        switch (this.variant) {
            case 0: {
                boolean active = HotelInfoHotelAndCityEnterActivity.isActive;
                return;
            }
            case 1: {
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
