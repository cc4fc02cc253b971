/*
 * Handles a dialog button by kind. Kind 0 reads the url field as a media type: "photo" and "video"
 * start capture, "audio" sets up the sound recorder with the payload Context, and any other value
 * does nothing. Other kinds treat the activity as a HotelInfoStartPageLoadPartnerActivity and the
 * payload as a QRResponseDataHolder. They build a QRData from the url, used as the QR code, and
 * the holder's hotelId, mark the next post-scan prompt as skipped, and start QR validation tagged
 * "scan".
 */
package app.callbacks;

import android.content.Context;
import android.content.DialogInterface;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoParentForLoadPartnerActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;

/** Слушатель окон диалога: запись медиа или загрузка партнёра по QR-коду. */
public final class ResultClickListener implements DialogInterface.OnClickListener {
    /** Вид обработчика. */
    public final int kind;
    /** Целевая активность, для которой действуют все операции. */
    public final AGActionBarActivity activity;
    /** Строка, передаваемая вместе со ссылкой на текущую активность. */
    public final String url;
    /** Связываемые объекты (вид связываемых объектов зависит от типа обработчика). */
    public final Object payload;

    /** Создает новый слушатель окон диалога. */
    public ResultClickListener(AGActionBarActivity activity, String url, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                AGActionBarActivity activity = this.activity;
                String url = this.url;
                Context packageContex = (Context) payload;
                // equals is called on the literal, so a null url matches no branch and nothing
                // happens.
                if ("photo".equals(url)) {
                    activity.capturePhoto();
                } else if ("video".equals(url)) {
                    activity.captureVideo();
                } else if ("audio".equals(url)) {
                    activity.setupSoundRecorder(packageContex);
                }
                break;
            default:
                HotelInfoStartPageLoadPartnerActivity act = (HotelInfoStartPageLoadPartnerActivity) this.activity;
                String qrCode = this.url;
                // Here the payload must be a non-null QRResponseDataHolder, because its hotelId is
                // paired with the code in the request.
                QRResponseDataHolder responseData = (QRResponseDataHolder) this.payload;

                QRData qrDataRequest = new QRData(qrCode, responseData.hotelId);

                // The flag is set before the task starts, so it is already true while validation
                // runs.
                AppData.getInstance().setSkipAskingAfterScan(true);

                act.startTask(new HotelInfoParentForLoadPartnerActivity.QrValidateTask(), qrDataRequest, "scan");

                break;
        }
    }
}
