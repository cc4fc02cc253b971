package listeners;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.QRData;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoParentForLoadPartnerActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;

/**
 * "No" of the change-city question after a partner scan: the current city stays. With choice 1
 * the scanned partner is asked for again under the current destination, without asking a second
 * time; any other choice only closes the question.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final HotelInfoStartPageLoadPartnerActivity activity;
    public final String currentDestinationId;
    public final QRResponseDataHolder scanResponse;
    public final int choice;

    public DialogChoiceListener(HotelInfoStartPageLoadPartnerActivity activity, String currentDestinationId,
                                QRResponseDataHolder scanResponse, int choice) {
        this.activity = activity;
        this.currentDestinationId = currentDestinationId;
        this.scanResponse = scanResponse;
        this.choice = choice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (choice != 1) {
            AppData.getInstance().setSkipAskingAfterScan(false);
            return;
        }
        QRData data = new QRData(currentDestinationId, scanResponse.getHotelId());
        AppData.getInstance().setSkipAskingAfterScan(true);
        activity.startTask(new HotelInfoParentForLoadPartnerActivity.QrValidateTask(), data, "scan");
    }
}
