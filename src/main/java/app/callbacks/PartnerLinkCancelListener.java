/*
 * When a dialog is cancelled, reads the stored "hidAndCid" preference, splits it at "@@" into a
 * partner id (first part) and a destination id (second part), and opens
 * HotelInfoStartPageLoadPartnerActivity with both. The intro screen is replaced without animation.
 * The preference is cleared afterwards whether or not this worked.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.ui.activities.AnimatedIntroActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageLoadPartnerActivity;

import app.settings.AppPreferences;
import logging.Logger2;

public final class PartnerLinkCancelListener implements DialogInterface.OnCancelListener {
    public final AnimatedIntroActivity activity;
    public PartnerLinkCancelListener(AnimatedIntroActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        try {
            // A value without "@@" makes index 1 throw; the failure is logged and no screen opens.
            // Example: "p7@@d3" gives destination "d3" and partner "p7".
            String destinationId = AppPreferences.instance.getStringPreference("hidAndCid").split("@@")[1];
            String partnerId = AppPreferences.instance.getStringPreference("hidAndCid").split("@@")[0];
            Intent intent = new Intent(AGApplication.g, HotelInfoStartPageLoadPartnerActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("heightOfWelcomeLL", 0);
            extras.putString("destinationIdFromWebLink", destinationId);
            extras.putString("partnerIdFromWebLink", partnerId);
            intent.putExtras(extras);
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } catch (Exception | Error e) {
            Logger2.error("WebActivity2", "Exception!!!", e);
        } finally {
            // Clearing in finally means a stored link is used up once, on success or failure
            // alike.
            AppPreferences.instance.setString("hidAndCid", null);
        }
    }
}
