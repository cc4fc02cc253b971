package support;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/**
 * A tap on a POI's tag icon (a picture without a label) shows the tag's name, kept as the
 * icon's view tag.
 */
public final class TagClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        Object name = view.getTag();
        if (name != null) {
            AGActionBarActivity.showToast(name.toString());
        }
    }
}
