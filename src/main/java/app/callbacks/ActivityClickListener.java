/*
 * Reacts to a dialog button press in one of two ways, fixed by kind at construction; the pressed
 * button index is ignored. Kind 0 leaves a WebActivity2 for the partner history screen, which is
 * started from the application context. Any other kind opens the Play Store page for the Google
 * TTS package from a HotelInfoHotelAndCityEnterActivity, with request code 103.
 */
package app.callbacks;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoHotelAndCityEnterActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;

import logging.Logger2;

/** Слушатель окон диалога: переход к истории партнёров или установка Google TTS. */
public final class ActivityClickListener implements DialogInterface.OnClickListener {
    /** Тип (вид) обработчика. */
    public final int kind;
    /** Целевая активность, для которой действуют все операции. */
    public final AGActionBarActivity activity;

    /** Создает новый слушатель окон диалога.
     * @param activity Активность, для которой должны выполняться операции.
     */
    public ActivityClickListener(AGActionBarActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                // For kind 0 the activity must really be a WebActivity2, otherwise this cast
                // throws ClassCastException.
                WebActivity2 activity = (WebActivity2) this.activity;

                activity.startActivity(new Intent(AGApplication.g, HotelInfoPartnersHistoryActivity.class));
                activity.finish();
                // Zero for both animations swaps the screens with no visible transition.
                activity.overridePendingTransition(0, 0);

                break;
            default:
                HotelInfoHotelAndCityEnterActivity act = (HotelInfoHotelAndCityEnterActivity) this.activity;

                try {
                    act.startActivityForResult(
                            new Intent(Intent.ACTION_VIEW).setData(
                                    Uri.parse("market://details?id=com.google.android.tts")), 103);
                } catch (ActivityNotFoundException e) {
                    Logger2.error("HotelInfoHotelAndCityEnterActivity", "Failed ti install Google TTS from Google Play", e);
                }

                break;
        }
    }
}
