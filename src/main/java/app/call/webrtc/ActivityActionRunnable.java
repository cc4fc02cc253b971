/*
 * Runs one of several UI actions, picked by caseId, on the object held in target. Each case casts
 * target to the type it expects, so a caller must pair the id with the right object, or run fails
 * with a ClassCastException. Each case makes a single call or a short set of calls into an
 * activity and then returns.
 */
package app.call.webrtc;

import android.view.View;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.ImageResourceCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIBusinessActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import java.nio.ByteBuffer;
import java.util.Objects;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.YuvConverter;

public final class ActivityActionRunnable implements Runnable {
	/**
	 * Selects the branch in run and so fixes which type target must have: 0 ChatSessionActivity2,
	 * 1 AGActionBarActivity, 2 ChatStartActivity, 3 CustomHolderMessagesActivity, 4
	 * ImageResourceCallback, 5 HotelInfoPOIBusinessActivity, 6 HotelInfoServicesActivity.
	 */
	public final int caseId;
	public final Object target;

	public ActivityActionRunnable(final Object target, final int caseId) {
		this.caseId = caseId;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (caseId) {
			case 0:
				ChatSessionActivity2 chatSessionActivity2 = (ChatSessionActivity2) target;
				// Throws a NullPointerException when peerSession is null, so the activity is
				// finished only while a peer session exists.
				Objects.requireNonNull(chatSessionActivity2.peerSession);
				chatSessionActivity2.activity.finish();
				return;
			case 1:
				AGActionBarActivity aGActionBarActivity = (AGActionBarActivity) target;
				aGActionBarActivity.updateUnreadMessageSign();
				return;
			case 2:
				ChatStartActivity.populateHotelList((ChatStartActivity) target);
				return;
			case 3:
				CustomHolderMessagesActivity customHolderMessagesActivity = (CustomHolderMessagesActivity) target;
				// The spinner is shown with the compress text only once spinnerLayout exists;
				// otherwise the case does nothing.
				if (customHolderMessagesActivity.spinnerLayout != null) {
					customHolderMessagesActivity.spinnerLayout.setVisibility(View.VISIBLE);
					customHolderMessagesActivity.spinnerLayout.invalidate();
					customHolderMessagesActivity.spinnerText.setText(customHolderMessagesActivity.getResources().getString(R.string.chat_compress));
					customHolderMessagesActivity.spinnerText.invalidate();
					return;
				}
				return;
			case 4:
				// The callback is used only for its activity, to look up the error string for the
				// toast.
				AGActionBarActivity.showToast(((ImageResourceCallback) target).activity.getResources().getString(R.string.something_went_wrong));
				return;
			case 5:
				((HotelInfoPOIBusinessActivity) target).autoScrollImages();
				return;
			case 6:
				HotelInfoServicesActivity.hideSpinner((HotelInfoServicesActivity) target);
				return;
			// Any id other than 0 to 6 does nothing.
			default:
				// (a private lambda body of the WebRTC library stood here; it cannot be called from outside org.webrtc, and no app code posts this kind)
				return;
		}
	}
}
