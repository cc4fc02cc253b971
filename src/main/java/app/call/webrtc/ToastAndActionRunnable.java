/*
 * Posts one of two chat UI actions, picked by caseId, with a target and one extra argument whose
 * types are fixed by the case. Case 0 shows an exception's message and closes the task, and case 1
 * adds an image message to the chat screen.
 */
package app.call.webrtc;

import android.widget.Toast;

import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.ImageResourceCallback;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public final class ToastAndActionRunnable implements Runnable {
	public final int caseId;
	public final Object target;
	public final Object arg;

	public ToastAndActionRunnable(final Object target, final Object obj, final int caseId) {
		this.caseId = caseId;
		this.target = target;
		this.arg = obj;
	}

	@Override
	public final void run() {
		switch (caseId) {
			case 0:
				ChatSessionActivity2 chatSessionActivity2 = (ChatSessionActivity2) target;
				// arg must be an Exception here, and its message becomes the long toast text.
				Throwable th = (Exception) arg;
				Toast.makeText(chatSessionActivity2.activity, th.getMessage(), Toast.LENGTH_LONG).show();
				// shutdown is called before finishAffinity closes this activity and those below it
				// in the same task.
				chatSessionActivity2.activity.shutdown();
				chatSessionActivity2.activity.finishAffinity();
				return;
			case 1:
				ImageResourceCallback imageResourceCallback = (ImageResourceCallback) target;
				// arg must be a ChatMessage, which is passed with the callback's activity to the
				// static addImageMessage.
				ChatMessage chatMessage = (ChatMessage) arg;
				CustomHolderMessagesActivity.addImageMessage(imageResourceCallback.activity, chatMessage);
				return;
			// Any id other than 0 or 1 does nothing.
			default:
				// (a private lambda body of the WebRTC library stood here; it cannot be called from outside org.webrtc, and no app code posts this kind)
				return;
		}
	}
}
