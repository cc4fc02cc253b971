/*
 * Runs one of eight actions on a stored object, chosen by the integer code what. Code 0 leaves the
 * call room and releases the local peer. Code 1 refreshes the chat list, and code 2 runs a message
 * send task and then stops its HandlerThread. Codes 3 to 7 show or hide progress views, show an
 * error toast or reload journal items. The object must match the type cast in the chosen case;
 * other codes do nothing.
 */
package app.call.webrtc;

import android.os.HandlerThread;
import android.view.View;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity.MessageHolderListener;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;
import com.cyrotia.audioguide.ui.activities.chat.ImageResourceCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOICommentsGridActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import java.util.HashMap;

import logging.Logger2;

import org.webrtc.EglRenderer;
import org.webrtc.SurfaceTextureHelper;

/**
 * Runnable, выполняющий действие, выбранное по коду what
 */
final public class TaskRunnable implements Runnable {

    public final Object task;

    public final int what;

    public TaskRunnable(Object task, int what) {
        this.what = what;
        this.task = task;
    }

    @Override
    public final void run() {

        switch (what) {
            case 0:
                PeerSession session = (PeerSession) this.task;

                // room is null until assigned, so the leave request and disconnect are skipped
                // when no room was set.
                if (session.room != null) {
                    // The id returned by sendJson for the "leaveRoom" request, sent with empty
                    // params, is stored in leaveRoomId; the socket is disconnected only after the
                    // request is sent.
                    session.room.leaveRoomId.set(session.room.sendJson("leaveRoom",new HashMap<>()));
                    session.room.webSocket.disconnect();
                }

                try {
                    // release runs even when there was no room; an InterruptedException is printed
                    // and swallowed, so the interrupt status is not restored.
                    session.callConfig.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                AGActionBarActivity activity1 = (AGActionBarActivity) this.task;

                // Only a ChatStartActivity has its list refreshed; any other AGActionBarActivity
                // is ignored.
                if (activity1 instanceof ChatStartActivity) { ((ChatStartActivity) activity1).refreshChatList(); }
                break;
            case 2:
                HandlerThread thread1 = (HandlerThread) this.task;
                try {
                    new ChatSyncHelper.SendMessagesTask(null).call();
                }catch(Exception e1){
                    Logger2.error("ChatUserProfileActivity","Exception!!!", e1);
                }finally{
                    // quitSafely in finally stops the thread even when the send fails, still
                    // letting messages already due be handled first.
                    thread1.quitSafely();
                }
                break;
            case 3:
                CustomHolderMessagesActivity activity4 = (CustomHolderMessagesActivity) this.task;
                if (activity4.spinnerLayout != null) {
                    activity4.spinnerLayout.setVisibility(View.VISIBLE);
                    activity4.spinnerLayout.invalidate();
                    // The spinner text is set only together with showing the layout, both inside
                    // the null check.
                    activity4.spinnerText.setText(activity4.getResources().getString(R.string.chat_compress));
                    activity4.spinnerText.invalidate();
                }
                break;
            case 4:
                ImageResourceCallback callback1 = (ImageResourceCallback) this.task;
                ImageResourceCallback.hideLoadingView(callback1);
                break;
            case 5:
                MessageHolderListener rr = (MessageHolderListener) this.task;
                AGActionBarActivity.showToast(rr.activity.getResources().getString(R.string.something_went_wrong));
                break;
            case 6:
                HotelInfoPOICommentsGridActivity activity7 = (HotelInfoPOICommentsGridActivity) this.task;
                // Reloading is left entirely to the activity's loadJournalItems.
                activity7.loadJournalItems();
                break;
            case 7:
                HotelInfoServicesActivity activity5 = (HotelInfoServicesActivity) this.task;
                HotelInfoServicesActivity.hideSpinner(activity5);
                break;
            default:
                // (a private lambda body of the WebRTC library stood here; it cannot be called from outside org.webrtc, and no app code posts this kind)
                break;
        }

    }

}
