/*
 * Click listener that shows the clicked view's tag as a toast through the activity it was built
 * with. A view with no tag makes getTag() return null, and the toString call then throws.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class AGActionBarTagClickListener implements View.OnClickListener {
    public final AGActionBarActivity activity;

    public AGActionBarTagClickListener(AGActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AGActionBarActivity aGActionBarActivity = this.activity;
        aGActionBarActivity.showToast(v.getTag().toString());
    }
}
