/*
 * Binds a list of PoiItem objects to rows that show a title, a delete button and, when location is
 * enabled, the rounded distance from AppData's distance location. Each row is inflated once, and
 * its views are cached in a PoiViewHolder kept as the row's tag, so recycled rows skip
 * findViewById. A delete tap plays a notification sound, records the POI id in the route editor's
 * registry of removed ids, and removes the POI from the calling activity's poiListAdapter if it is
 * still there.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callbacks.ActivityHolderCallback;
import app.player.PoiRegistry;
import app.player.RouteController;
import app.poi.PoiItem;
import app.state.AppState;
import app.tts.NotificationSoundPlayer;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.GeoUtils;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.List;

public final class PoiListAdapter extends ArrayAdapter
{
    /**
     * Must be an ActivityHolderCallback when set, because the delete handler casts it to that
     * type; while it is null, delete taps do nothing.
     */
    public DeleteListener deleteListener;

    public PoiListAdapter(Activity activity, List<PoiItem> poiList)
    {
        super(activity, R.layout.poi_list_item, R.id.title, poiList);
        this.activity = activity;
        this.pois = poiList;
    }

    public Activity activity;

    /**
     * getItem and getView read this list by position.
     */
    public List<PoiItem> pois;

    @Override
    public Object getItem(int position)
    {
        return pois.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        final PoiViewHolder viewHolder;
        if (row == null)
        {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            row = layoutInflater.inflate(R.layout.poi_list_item, parent, false);
            viewHolder = new PoiViewHolder();
            viewHolder.rowBackground = row.findViewById(R.id.rowBackground);
            viewHolder.distance = row.findViewById(R.id.distance);
            viewHolder.title = row.findViewById(R.id.title);
            viewHolder.deleteButton = row.findViewById(R.id.poiDelete);
            // The listener is created once per inflated row and reads the POI id from the button's
            // tag at click time. getView resets that tag on every bind, so a recycled row deletes
            // the POI it currently shows.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String poiId = (String) view.getTag();
                    if(deleteListener != null) {
                        ActivityHolderCallback callback = (ActivityHolderCallback) deleteListener;
                        NotificationSoundPlayer.instance.play();
                        PoiRegistry.Editor editor = RouteController.getInstance().getEditor();
                        // record the deleted id under both the editor's and the registry's lock
                        synchronized (editor) {
                            synchronized (editor.registry) {
                                editor.registry.removedIds.add(poiId);
                            }
                        }
                        PoiItem deletedPoi = AppData.getInstance().getPoiById(poiId);
                        // getPosition returns -1 when the POI is not in the adapter, so a repeated
                        // tap, or an id that is already gone, removes nothing.
                        if (callback.activity.poiListAdapter.getPosition(deletedPoi) >= 0) {
                            callback.activity.poiListAdapter.remove(deletedPoi);
                            callback.activity.poiListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            row.setTag(viewHolder);
        }
        else
        {
            viewHolder = (PoiViewHolder)row.getTag();
        }

        PoiItem item = pois.get(position);
        viewHolder.title.setText(item.getTitle());
        // This tag carries the id to the delete listener above.
        viewHolder.deleteButton.setTag(item.getId());
        int fullTransparent = activity.getResources().getColor(R.color.color_blue_double_transparent);
        int halfTransparent = activity.getResources().getColor(R.color.color_blue_transparent);
        // Odd positions get the double-transparent blue and even positions the single one, which
        // gives alternating stripes.
        if (position%2!=0 ) {
            viewHolder.rowBackground.setBackgroundColor(fullTransparent);
        } else {
            viewHolder.rowBackground.setBackgroundColor(halfTransparent);
        }
        if (AppState.instance.isLocationEnabled()){
            LatLng currentLoc = AppData.getInstance().getDistanceLocation();
            if (currentLoc!=null) {
                final double twoPointsDistance = GeoUtils.haversineDistance(item.latLng.getLat(), item.latLng.getLng(), currentLoc.getLat(), currentLoc.getLng());
                // The cast truncates before the test: 19.9 m becomes 19 and shows "< 20" followed
                // by the metre string, with no space between them.
                if ((int) twoPointsDistance < 20) {
                    viewHolder.distance.setText("< 20" + activity.getResources().getString(R.string.distance_m));
                    setVisible(viewHolder.distance, true);
                } else {
                    // Other distances are rounded down to whole tens: 137.8 m gives 13 and then
                    // 130, shown as "130 " plus the metre string.
                    int twoPointsDistanceInt = (int) (twoPointsDistance / 10);
                    int twoPointsDistanceShow = (int) (twoPointsDistanceInt * 10);
                    viewHolder.distance.setText(twoPointsDistanceShow + " " + activity.getResources().getString(R.string.distance_m));
                    setVisible(viewHolder.distance, true);
                }
            } else {
                setVisible(viewHolder.distance, false);
            }
        }
        return row;
    }

    /**
     * Changes visibility only when it differs from the current state, and INVISIBLE counts as not
     * visible. Hiding uses GONE, so the view takes no space.
     */
    public void setVisible(final View thisView, final boolean visible){
        final boolean isVisible = thisView.getVisibility() == View.VISIBLE;
        if (visible==isVisible)
            return;

        int stateToSet = View.VISIBLE;
        if (!visible){
            stateToSet = View.GONE;
        }
        thisView.setVisibility(stateToSet);
    }

    public static final class PoiViewHolder
    {
        public RelativeLayout rowBackground;
        public TextView distance;
        public TextView title;
        public ImageButton deleteButton;
    }

    public interface DeleteListener{
    }

}
