package app.callbacks;

import android.content.Context;
import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPartnersHistoryActivity;

/** Слушатель окон диалога: запрос разрешений или действие в истории партнёров. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /** Вид обработчика. */
    public final int kind;
    /** Целевая активность, для которой действуют все операции. */
    public final AGActionBarActivity activity;
    /** Строка, передаваемая вместе со ссылкой на текущую активность. */
    public final String text;
    /** Связываемые объекты (вид связываемых объектов зависит от типа обработчика). */
    public final Object payload;

    /** Создает новый слушатель окон диалога.
     * @param activity Активность, для которой должны выполняться операции.
     */
    public DialogClickListener(AGActionBarActivity activity, String text, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Kind 0 passes text and a Context payload on after the permission request. Other kinds
        // need a HotelInfoPartnersHistoryActivity and a String payload.
        switch (kind) {
            case 0:
                AGActionBarActivity activity = this.activity;
                String str = this.text;
                Context actContext = (Context) payload;

                // Asks for the location permission set. MediaPermissionListener gets the outcome
                // with the original text and context.
                activity.requestPermissions2(AGActionBarActivity.LOCATION_PERMISSIONS, new MediaPermissionListener(activity, str, actContext));
                break;
            default:
                HotelInfoPartnersHistoryActivity act = (HotelInfoPartnersHistoryActivity) this.activity;
                String identifier = this.text;
                String extra = (String) payload;

                // identifier and extra are handed over unchanged to start the QR scan.
                act.scanQrWithExtra(identifier, extra);

                break;
        }
    }
}
