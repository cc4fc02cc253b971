/*
 * Dialog button handler with three actions picked by kind: 0 opens a store listing through a
 * market Uri, 1 records a prize for the current node of HotelInfoInformationActivity and hides its
 * check-yourself card, and any other value shares the video of SlideShowVideoHelpActivity. The
 * activity passed in must be the type that kind casts to.
 */
package app.callbacks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;
import com.cyrotia.audioguide.ui.activities.hotels.SlideShowVideoHelpActivity;

import app.state.AppState;

public final class DialogOptionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    public DialogOptionListener(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                // With no app for the market scheme, startActivity throws
                // ActivityNotFoundException, which this method does not catch.
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.google.android.apps.translate")));
                return;
            case 1:
                HotelInfoInformationActivity hotelInfoInformationActivity = (HotelInfoInformationActivity) this.activity;
                String id = hotelInfoInformationActivity.node.getId();
                // The local prize row keys on the part after the last hyphen: node id "tour-12"
                // gives "12". With no hyphen, or one at index 0, the full id is kept, while the
                // server call below always gets the full id.
                int lastIndexOf = hotelInfoInformationActivity.node.getId().lastIndexOf("-");
                if (lastIndexOf > 0) {
                    id = hotelInfoInformationActivity.node.getId().substring(lastIndexOf + 1);
                }
                QuestionsHelper.addToPrizeReceivedTable(id, "{}");
                // The local row is written either way; the server is told only when the connection
                // is usable.
                if (AppState.isConnectionUsable()) {
                    QuestionsHelper.sendPrizedReceivedToServer(hotelInfoInformationActivity.node.getId());
                }
                View cardView = (CardView) hotelInfoInformationActivity.findViewById(R.id.check_yourself_CV);
                if (cardView != null) {
                    // 8 is View.GONE, so the card leaves the layout.
                    cardView.setVisibility(8);
                    return;
                }
                return;
            default:
                SlideShowVideoHelpActivity slideShowVideoHelpActivity = (SlideShowVideoHelpActivity) this.activity;
                slideShowVideoHelpActivity.shareVideoFile(slideShowVideoHelpActivity.videoPath);
                return;
        }
    }
}
