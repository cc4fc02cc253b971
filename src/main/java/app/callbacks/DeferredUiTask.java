/*
 * Runnable that carries out one of three deferred UI updates, chosen by the kind code given at
 * construction, on a target whose type must match that code. Kind 0 shows a web activity's
 * spinner, kind 1 hides an image listener's overlay, and any other value refreshes a hotel
 * services list.
 */
package app.callbacks;

import com.cyrotia.audioguide.ui.activities.WebActivityForHtmlCustomNode;
import com.cyrotia.audioguide.ui.activities.chat.ImageLoadListener;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ServicesEnableDelayedRunnable;

public final class DeferredUiTask implements Runnable {
    /**
     * 0 and 1 select the first two branches. Every other value falls to the services branch, so
     * target must then be a HotelInfoServicesActivity or the cast throws.
     */
    public final int kind;
    public final Object target;

    public DeferredUiTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                WebActivityForHtmlCustomNode webActivity = (WebActivityForHtmlCustomNode)this.target;
                // 0 is View.VISIBLE, and invalidate requests a redraw of the spinner layout.
                webActivity.spinnerLayout.setVisibility(0);
                webActivity.spinnerLayout.invalidate();
                break;
            }
            case 1: {
                ImageLoadListener.hideOverlay((ImageLoadListener)this.target);
                break;
            }
            default: {
                HotelInfoServicesActivity servicesActivity = (HotelInfoServicesActivity)this.target;
                // The list is refreshed only when the adapter and items exist and the activity has
                // not been stopped. Otherwise only the isRefreshing flag is set to true.
                if (servicesActivity.adapter != null && !servicesActivity.wasStopped && servicesActivity.items != null) {
                    servicesActivity.adapter.notifyDataSetChanged();
                    // The follow-up runnable is posted to the list view's queue, so it runs on the
                    // UI thread after this task returns.
                    servicesActivity.recyclerView.post(new ServicesEnableDelayedRunnable(servicesActivity));
                } else {
                    servicesActivity.isRefreshing = true;
                }
            }
        }
    }
}
