/*
 * Defers one of several actions until run() is called. The constructor stores a target object and
 * an int code, and run() switches on the code, casts the target to the type that branch expects
 * and makes one call on it. Codes 0 to 5 pick a download, chat, hotel or failable-runnable action,
 * and any other code treats the target as a SurfaceTextureHelper. Callers must pair each code with
 * a target of the matching type, because a mismatch only surfaces as a ClassCastException when
 * run() executes.
 */
package com.cyrotia.audioguide.data;

import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableRunnable;
import org.webrtc.SurfaceTextureHelper;

// Runs one of several deferred actions on the target, selected by code.
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(), for example code 2 hides the spinner on a
     * CustomHolderMessagesActivity target.
     */
    public final int code;
    /**
     * The object the chosen branch casts and acts on; for code 0 it is a String rather than an
     * activity.
     */
    public final Object target;

    @Override
    public final void run() {
        switch (this.code) {
            case 0: {
                AppData.resumeCurrentCityDownloadIfLoading2((String)this.target);
                break;
            }
            case 1: {
                ChatSessionActivity.sendInviteIfNeeded((ChatSessionActivity)this.target);
                break;
            }
            case 2: {
                CustomHolderMessagesActivity.hideSpinner((CustomHolderMessagesActivity)this.target);
                break;
            }
            case 3: {
                HotelInfoPOIActivity activity = (HotelInfoPOIActivity)this.target;
                int routeId = HotelInfoPOIActivity.DEFAULT_ROUTE_ID;
                activity.scrollIconsPanel();
                break;
            }
            case 4: {
                HotelInfoServicesActivity.insertNoNetworkItem((HotelInfoServicesActivity)this.target);
                break;
            }
            case 5:

                // Failable.run lets the target throw checked exceptions and rethrows them as
                // unchecked ones from this run().
                Failable.run((FailableRunnable)this.target);
                break;
            // Every code other than 0 to 5 ends up here, so target must then be a
            // SurfaceTextureHelper, which is released.
            default:
                ((SurfaceTextureHelper)this.target).dispose();
        }

    }

    /**
     * Target comes first and code second, the reverse of the field order, so a call such as new
     * DispatchRunnable(activity, 1) sends a chat invite.
     */
    public DispatchRunnable(Object target, int code) {
        this.code = code;
        this.target = target;
    }
}
