/*
 * Runnable whose run method does one of eight small tasks chosen by kind, each casting target to
 * its own type: refresh a bottom bar, toast a session error, send queued chat messages, fill a
 * hotel list, hide an overlay, add a no-network item, run a FailableRunnable or release a video
 * frame buffer. The caller chooses the thread by where it posts or runs the instance.
 */
package app.callbacks;

import android.content.Context;
import android.os.HandlerThread;
import android.widget.Toast;

import com.goterl.lazysodium.LazySodium;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ContentCheckCallback;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoomProfileActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;
import com.cyrotia.audioguide.ui.activities.chat.ImageLoadListener;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import logging.Logger2;

import org.apache.commons.lang3.Functions;
import org.webrtc.VideoFrame;

public final class TaskRunnable2 implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable2(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AGActionBarActivity aGActionBarActivity = (AGActionBarActivity) this.target;
                LazySodium lazySodiumAndroid = AGActionBarActivity.lazySodium;
                aGActionBarActivity.updateBottomBar(null);
                return;
            case 1:
                ContentCheckCallback contentCheckCallback = (ContentCheckCallback) this.target;
                Context context = contentCheckCallback.callback.this$1.this$0;
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(context, context.getString(R.string.session_error), 0).show();
                return;
            case 2:
                HandlerThread handlerThread = (HandlerThread) this.target;
                int i = ChatRoomProfileActivity.DEFAULT_VALUE2;
                try {
                    // target is the HandlerThread this task runs on; quitSafely in finally stops
                    // it whether the send succeeded or threw, letting messages already due finish
                    // first.
                    new ChatSyncHelper.SendMessagesTask(null).call();
                } catch (Exception e) {
                    Logger2.logException("ChatRoomProfileActivity", "Exception!!!", e);
                } finally {
                    handlerThread.quitSafely();
                }
                return;
            case 3:
                ChatStartActivity.populateHotelList((ChatStartActivity) this.target);
                return;
            case 4:
                ImageLoadListener.hideOverlay((ImageLoadListener) this.target);
                return;
            case 5:
                HotelInfoServicesActivity.insertNoNetworkItem((HotelInfoServicesActivity) this.target);
                return;
            case 6:
                // Functions.run rethrows any checked exception from the runnable as unchecked.
                Functions.run((Functions.FailableRunnable) this.target);
                return;
            // Kind 7 and any value above 8 land here, so target must then be an I420Buffer;
            // release gives up one reference to it.
            default:
                ((VideoFrame.I420Buffer) this.target).release();
                return;
        }
    }
}
