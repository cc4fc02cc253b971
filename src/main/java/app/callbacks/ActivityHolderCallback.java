/*
 * Keeps a PoiListActivity reference while serving as a PoiListAdapter delete listener; it declares
 * no methods of its own.
 */
package app.callbacks;

import com.cyrotia.audioguide.ui.activities.PoiListActivity;

import adapters.PoiListAdapter;

public final class ActivityHolderCallback implements PoiListAdapter.DeleteListener {
    public final PoiListActivity activity;
    public ActivityHolderCallback(PoiListActivity activity) {
        this.activity = activity;
    }
}
