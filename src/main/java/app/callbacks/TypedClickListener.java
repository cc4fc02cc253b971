/*
 * Handles a dialog button by kind; target and data are read differently for each kind. Kinds 0 and
 * 1 set the main-page splash flag and open HotelInfoStartPageActivity with a URI. Kind 0 builds
 * that URI from a destination id in data and leaves the current screen open. Kind 1 uses data as
 * the whole URI string and then finishes the task affinity. Kind 2 hands a QRResponseDataHolder to
 * the scanner activity, and any other kind passes data as a string to shareFile on the slide-show
 * comment screen.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoQRScanActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowCommentActivity;

import app.imageloader.BitmapDecoder;

/** Слушатель окон диалога; действие выбирается по виду обработчика. */
public final class TypedClickListener implements DialogInterface.OnClickListener {
    /** Тип (вид) обработчика. */
    public final int kind;
    /** Целевая активность, для которой действуют все операции. */
    public final RemoteStartActivity target;
    /** Данные, передаваемые для обработки после окончания работы окна диалога. */
    public final Object data;

    /** Создает новый слушатель окон диалога. */
    public TypedClickListener(RemoteStartActivity target, Object data, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // Kind 0 needs target to be an AGActionBarActivity and data a String, or the casts
                // throw.
                AGActionBarActivity activity = (AGActionBarActivity) target;
                String arg1 = (String) data;

                AppData.getInstance().setSplashForMainPage(true);

                Intent ss = new Intent(activity, HotelInfoStartPageActivity.class);
                // Example: data "42" yields "mobileapp?destination_42_poi_hotel_location", which
                // BitmapDecoder.toUri turns into a Uri.
                ss.setData(BitmapDecoder.toUri("mobileapp?destination_" + arg1 + "_poi_hotel_location"));
                activity.startActivity(ss);

                break;
            case 1:
                RemoteStartActivity target = this.target;
                String url = (String) data;

                AppData.getInstance().setSplashForMainPage(true);

                Intent intent = new Intent(target, HotelInfoStartPageActivity.class);
                intent.setData(BitmapDecoder.toUri(url));

                target.startActivity(intent);
                // finishAffinity runs after the launch and closes this activity and those below it
                // with the same affinity.
                target.finishAffinity();
                break;
            case 2:
                HotelInfoQRScanActivity scanner = (HotelInfoQRScanActivity) this.target;
                QRResponseDataHolder responseData = (QRResponseDataHolder) data;
                // data must be the QRResponseDataHolder for this scan; the scanner activity
                // handles the response itself.
                scanner.applyScanResponse(responseData);

                break;
            default:
                SlideShowCommentActivity showActivity = (SlideShowCommentActivity) this.target;
                String url2 = (String) data;
                showActivity.shareFile(url2);

                break;
        }
    }
}
