/*
 * Click listener that, on every click, shows a sized toast of its stored action name through
 * ResourceIds, passing the bottom bar layout mode AGActionBarActivity holds at that moment.
 */
package app.ui.adapter;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.util.ResourceIds;

public final class ActionClickListener implements View.OnClickListener {
    public final PoiGridAdapter2.PoiViewHolder holder;
    public final String actionName;

    public ActionClickListener(PoiGridAdapter2.PoiViewHolder holder, String actionName) {
        this.holder = holder;
        this.actionName = actionName;
    }

    @Override
    public final void onClick(View v) {
        ResourceIds.showSizedToast(actionName, AGActionBarActivity.bottomBarLayoutMode);
    }
}
