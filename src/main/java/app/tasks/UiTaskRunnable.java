/*
 * Runs one of several UI actions chosen by taskId, each on the object held in target, so a single
 * Runnable type can be posted for many unrelated screens. The id and target are fixed at
 * construction and must match. Each case casts target to the type that branch expects, so a
 * mismatch fails with a ClassCastException when run executes. Ids 0 to 9 have their own branches,
 * and every other id, negative ones included, falls through to the default branch for
 * HotelInfoServicesActivity.
 */
package app.tasks;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.sample.features.demo.DemoMessagesActivity;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ContentCheckCallback;
import com.cyrotia.audioguide.ui.activities.chat.ChatStartActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatRunnable;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.ImageResourceCallback;
import com.cyrotia.audioguide.ui.activities.chat.ImageLoadListener;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIBusinessActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import app.call.webrtc.ChatSessionActivity2;

import app.settings.AppPreferences;

import java.util.HashMap;

public final class UiTaskRunnable implements Runnable {
    /**
     * Selects the branch in run and so decides what runtime type target must have, for example a
     * String for id 8.
     */
    public final int taskId;
    public final Object target;

    /**
     * The arguments come in this order: target first, then the task id.
     */
    public UiTaskRunnable(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                DemoMessagesActivity.i((DemoMessagesActivity) target);
                return;
            case 1: {
                ChatSessionActivity2 session = (ChatSessionActivity2) target;
                HashMap<String, String> params = new HashMap<>();
                // The interval parameter is sent only while the stored id is -1. The id returned
                // by sendRequest then replaces it, so later pings go out without it until the
                // stored value is -1 again.
                if (session.pingRequestId.get() == -1) {
                    params.put("interval", "5000");
                }
                session.pingRequestId.set(session.sendRequest("ping", params));
                return;
            }
            case 2:
                ((AGActionBarActivity) target).refresh(null);
                return;
            case 3: {
                Context context = ((ContentCheckCallback) target).callback.this$1.this$0;
                // A duration of 0 is Toast.LENGTH_SHORT, and the Context for the toast comes from
                // the callback chain held by target.
                Toast.makeText(context, context.getString(R.string.end_of_session), 0).show();
                return;
            }
            case 4:
                ChatStartActivity.populateHotelList((ChatStartActivity) target);
                return;
            case 5: {
                CustomHolderMessagesActivity activity = (CustomHolderMessagesActivity) target;
                // The spinner views are touched only when spinnerLayout exists. 0 is View.VISIBLE,
                // and spinnerText must be non-null whenever spinnerLayout is.
                View progressView = activity.spinnerLayout;
                if (progressView != null) {
                    progressView.setVisibility(0);
                    activity.spinnerLayout.invalidate();
                    activity.spinnerText.setText(activity.getResources().getString(R.string.chat_compress));
                    activity.spinnerText.invalidate();
                }
                return;
            }
            case 6:
                ImageResourceCallback.hideLoadingView((ImageResourceCallback) target);
                return;
            case 7: {
                ImageLoadListener listener = (ImageLoadListener) target;
                // 8 is View.GONE. The error message below is shown even when there is no spinner
                // to hide.
                View progressView = listener.activity.spinnerLayout;
                if (progressView != null) {
                    progressView.setVisibility(8);
                    listener.activity.spinnerLayout.invalidate();
                }
                AGActionBarActivity.showMessage(listener.activity.getResources().getString(R.string.something_went_wrong));
                return;
            }
            case 8:
                // The download option is read from the preferences singleton when the task runs,
                // not when it was created.
                JsonRequestHelper.downloadCityBasesAndFiles((String) target, AppPreferences.instance.getDownloadOption());
                return;
            case 9:
                ((HotelInfoPOIBusinessActivity) target).autoScrollImages();
                return;
            default: {
                HotelInfoServicesActivity activity = (HotelInfoServicesActivity) target;
                RecyclerView.Adapter adapter = activity.adapter;
                // The adapter is notified only when both the adapter and its data exist. Otherwise
                // the request is recorded in isRefreshing.
                if (adapter != null && activity.items != null) {
                    adapter.notifyDataSetChanged();
                    // post queues ChatRunnable task 4 on the view's message queue instead of
                    // running it inline.
                    activity.recyclerView.post(new ChatRunnable(activity, 4));
                } else {
                    activity.isRefreshing = true;
                }
                return;
            }
        }
    }
}
