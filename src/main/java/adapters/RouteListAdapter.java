/*
 * Fills list rows for LabelledItem routes with a title, a formatted subtitle, alternating row
 * backgrounds, a pair of icons and, for RouteItem entries, duration and distance. Views are looked
 * up once per inflated row and cached in a RouteListViewHolder stored as the tag. Unlike the grid
 * adapters, it keeps ArrayAdapter's own getItem, which reads the list passed to the constructor,
 * and it sets no click listeners on its rows.
 */
package adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.imageloader.BitmapDecoder;
import app.poi.ImagePair;
import app.poi.LabelledItem;
import app.poi.RouteItem;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;

import java.util.List;

public final class RouteListAdapter extends ArrayAdapter<LabelledItem>
{

    public RouteListAdapter(Activity activity, List<LabelledItem> routeList)
    {
        super(activity, R.layout.route_list_item, R.id.title, routeList);
        this.activity = activity;
        this.routes = routeList;
    }

    public Activity activity;

    public List<LabelledItem> routes;
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        final RouteListViewHolder viewHolder;
        if (row == null)
        {
            LayoutInflater layoutInflater = activity.getLayoutInflater();

            {
                row = layoutInflater.inflate(R.layout.route_list_item, parent, false);

            }
            viewHolder = new RouteListViewHolder();
            viewHolder.title = row.findViewById(R.id.title);
            viewHolder.image = row.findViewById(R.id.routeImage);
            viewHolder.description = row.findViewById(R.id.descr);
            viewHolder.duration = row.findViewById(R.id.duration);
            viewHolder.length = row.findViewById(R.id.length);
            viewHolder.icon1 = row.findViewById(R.id.routeListIcon1);
            viewHolder.icon2 = row.findViewById(R.id.routeListIcon2);
            LinearLayout mainLayout = (LinearLayout)row.findViewById(R.id.routeListMain);
            row.setTag(viewHolder);
        }
        else
        {
            viewHolder = (RouteListViewHolder)row.getTag();
        }
        int size = routes.size();
        LabelledItem item = routes.get(position);

        viewHolder.title.setText(item.getName());

        String description = item.getSubtitle();

        // A null or empty subtitle shows route_has_no_summary; any other subtitle passes through
        // BitmapDecoder.formatText.
        if (description != null && !description.isEmpty())
        {
            description = BitmapDecoder.formatText(description);
        }
        else {
            description = activity.getString(R.string.route_has_no_summary);

        }
        viewHolder.description.setText(description);

        // Odd positions get route_item_odd_background and even ones route_item_background. The
        // drawable is set on every bind, so a recycled row changes stripe along with its position.
        if (position%2!=0 ) {
            row.setBackgroundDrawable(activity.getResources().
                    getDrawable(R.drawable.route_item_odd_background));
        } else {
            row.setBackgroundDrawable(activity.getResources().
                    getDrawable(R.drawable.route_item_background));
        }


        // RouteItem rows show duration and distance with the time and distance icons; zero values
        // leave the text empty but keep the views visible.
        if (item instanceof RouteItem) {
            RouteItem rou = (RouteItem) item;
            viewHolder.duration.setVisibility(View.VISIBLE);
            viewHolder.length.setVisibility(View.VISIBLE);
            viewHolder.duration.setText(rou.getDurationMinutes()==0 ? "" : rou.getDurationText());
            // The distance is formatted for the activity's current configuration locale.
            viewHolder.length.setText(rou.getDistanceMeters2()==0 ? "" : rou.getDistanceText(activity.getResources().getConfiguration().locale));
            {
                viewHolder.icon1.setImageResource(R.drawable.ic_time_29px);
                viewHolder.icon2.setImageResource(R.drawable.ic_distance_29px);
            }
        }
        else {
            // Other items hide both figures and switch the icons to free-walk and map, so a
            // recycled row does not keep the route icons.
            viewHolder.duration.setText("");
            viewHolder.length.setText(""); 
            viewHolder.duration.setVisibility(View.GONE);
            viewHolder.length.setVisibility(View.GONE); 
            {
                viewHolder.icon1.setImageResource(R.drawable.ic_free_walk_29px);
                viewHolder.icon2.setImageResource(R.drawable.ic_map_29px);
            }
        }

        ImagePair drawables = AppData.getInstance().getImages(item); 
        Drawable d = null;
        String title = item.getName();
        // Takes the ImagePair's second drawable, not the first drawable used by the grids.
        if (drawables != null) 
            d = drawables.secondDrawable;
        // The image view is updated only when that drawable exists.
        if (d != null)
        {
            viewHolder.image.setImageDrawable(d);
        }

        return row;
    }

    /**
     * Views cached per inflated row; icon1 and icon2 are swapped by item type on each bind.
     */
    public static final class RouteListViewHolder
    {
        public TextView title;
        public ImageView image;
        public TextView description;
        public TextView duration;
        public TextView length;
        public ImageView icon1;
        public ImageView icon2;

    }

}
