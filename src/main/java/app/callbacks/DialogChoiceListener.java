/*
 * Dialog button listener whose behaviour is picked by an integer kind, with four shared instances
 * covering kinds 0 to 3. On a click, each branch reads one static field of another class into a
 * local variable and does nothing further with it. Neither the dialog nor the pressed button is
 * consulted.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowVideoHelpActivity;

import java.util.HashMap;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    /**
     * The class holds only its immutable kind, so one shared instance can serve any number of
     * dialogs.
     */
    public static final DialogChoiceListener NONE = new DialogChoiceListener(0);
    public static final DialogChoiceListener HOTEL_CITY = new DialogChoiceListener(1);
    public static final DialogChoiceListener HOTEL_INFO = new DialogChoiceListener(2);
    public static final DialogChoiceListener SLIDESHOW = new DialogChoiceListener(3);
    /**
     * Any value other than 0, 1 or 2 takes the default branch, so SLIDESHOW's 3 and any unlisted
     * code behave alike.
     */
    public final int kind;

    public DialogChoiceListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                int defaultValue = RemoteStartActivity.DEFAULT_VALUE;
                break;
            }
            case 1: {
                boolean couchJsonReady = HotelInfoHotelAndCityEnterActivity.couchJsonReady;
                break;
            }
            case 2: {
                HashMap htmlEntities = HotelInfoInformationActivity.htmlEntities;
                break;
            }
            default: {
                int initialIndex = SlideShowVideoHelpActivity.INITIAL_INDEX;
                break;
            }
        }
    }
}
