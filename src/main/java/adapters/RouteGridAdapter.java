/*
 * Shows one LabelledItem per grid cell, with a title, a formatted subtitle, duration and distance
 * for RouteItem entries, and an image. Rows are inflated once, their views are cached in a
 * RouteViewHolder kept as the tag, and destination colours are applied only at inflation. Each
 * bind also sets a RouteItemClickListener on the container, so a tap on the cell reaches the
 * GridView as an item click at that position. When an item has no image of its own, getView works
 * out the fallback image name inline.
 */
package adapters;

import android.app.Activity;
import android.graphics.Color;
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
import app.settings.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.List;


public final class RouteGridAdapter extends ArrayAdapter
{
    /**
     * A nonzero value sets duration and length to 15sp on each bind; 0 leaves the layout's size.
     */
    public int largeText;
    public RouteGridAdapter(Activity activity, List<LabelledItem> routeList, int largeText)
    {
        // getView inflates its own layout, so this resource serves only ArrayAdapter's default
        // view creation, which getView here replaces.
        super(activity, R.layout.route_grid_item_mosaic, routeList);
        this.activity = activity;
        this.routes = routeList;
        this.largeText = largeText;
    }

    public Activity activity;

    public List<LabelledItem> routes;
    @Override
    public Object getItem(int position)
    {
        return routes.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        final RouteViewHolder viewHolder;
        if (row == null)
        {
            LayoutInflater layoutInflater = activity.getLayoutInflater();

            {
                row = layoutInflater.inflate(R.layout.route_grid_item_mosaic_edges, parent, false);

            }
            viewHolder = new RouteViewHolder();
            viewHolder.title = row.findViewById(R.id.routeTitle);
            viewHolder.image = row.findViewById(R.id.routeImage);
            viewHolder.description = row.findViewById(R.id.description);
            viewHolder.description.setFocusable(false);
            viewHolder.duration = row.findViewById(R.id.duration);
            viewHolder.length = row.findViewById(R.id.length);
            viewHolder.container = row.findViewById(R.id.routeGridItem);


            // Color.parseColor throws IllegalArgumentException on a malformed colour string. This
            // runs only on inflation, so recycled cells keep the colours they got first.
            Node destinationNode = AppData.getInstance().getNodeById(AppPreferences.instance.getDestinationId());
            if(destinationNode != null){
                viewHolder.container.setBackgroundColor(Color.parseColor(destinationNode.getGalleryGradientBGColor()));
                viewHolder.title.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.description.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.duration.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.length.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
            }
            row.setTag(viewHolder);
        }
        else
        {
            viewHolder = (RouteViewHolder)row.getTag();
        }
        LabelledItem item = routes.get(position);

        viewHolder.title.setText(item.getName());
        // Set on every bind, so every title shows at 22sp whatever the layout says.
        viewHolder.title.setTextSize(22f);

        String description = item.getSubtitle();

        // A null or empty subtitle falls back to the route_has_no_summary string.
        if (description != null && !description.isEmpty())
        {
            description = BitmapDecoder.formatText(description);
        }
        else {
           description = activity.getString(R.string.route_has_no_summary);

        }
        viewHolder.description.setText(description);

        // Only RouteItem entries show figures. Zero minutes or zero metres blank that text but
        // keep the view visible, and any other LabelledItem hides both views.
        if (item instanceof RouteItem) {
            RouteItem rou = (RouteItem) item;
            viewHolder.duration.setVisibility(View.VISIBLE);
            viewHolder.length.setVisibility(View.VISIBLE);

            viewHolder.duration.setText(rou.getDurationMinutes()==0 ? "" : rou.getDurationText());
            // The distance is formatted for the activity's current configuration locale.
            viewHolder.length.setText(rou.getDistanceMeters2()==0 ? "" : rou.getDistanceText(activity.getResources().getConfiguration().locale));
            if (this.largeText != 0) {
                viewHolder.duration.setTextSize(15f);
                viewHolder.length.setTextSize(15f);
            }
        }
        else {
            viewHolder.duration.setText("");
            viewHolder.length.setText("");
            viewHolder.duration.setVisibility(View.GONE);
            viewHolder.length.setVisibility(View.GONE);
            if (this.largeText != 0) {
                viewHolder.duration.setTextSize(15f);
                viewHolder.length.setTextSize(15f);
            }
        }

        // Uses the ImagePair's first drawable, as the paired grid does; the list adapter uses the
        // second.
        ImagePair drawables = AppData.getInstance().getImages(item);
        Drawable d = null;
        if (drawables != null)
            d = drawables.firstDrawable;
        // With no image of its own, the cell uses the destination's first gallery image. When
        // there is no destination or its getLogo() is null, it uses the destination image from
        // preferences instead.
        if (d != null)
        {
            viewHolder.image.setImageDrawable(d);
        }
        else
        {
            String image_name = null;
            Drawable image_drawable = null;
            if (AppData.getInstance().getDestination()!=null && AppData.getInstance().getDestination().getLogo()!=null) {
                String[] gallery_images = AppData.getInstance().getDestination().getLogo();
                // getLogo() is read a second time, so the array is checked again for null and for
                // being empty.
                if (gallery_images!=null && gallery_images.length>0){
                    image_name = gallery_images[0];
                }
            } else {
                image_name = AppPreferences.instance.getDestinationImage();
            }
            // use the tablet variant of the destination image
            if (image_name!=null && !image_name.isEmpty()){
                // replace swaps every occurrence, so "city_mobile.png" becomes "city_tablet.png".
                image_name = image_name.replace("mobile","tablet");
            }
            // image_name is still null here when the logo array is empty, and it is passed to
            // getImageByName as it stands, together with the target view.
            image_drawable = AppData.getInstance().getImageByName(image_name, viewHolder.image);
            viewHolder.image.setImageDrawable(image_drawable);
        }
        viewHolder.image.setVisibility(View.VISIBLE);

        // Replaced on every bind because a recycled cell stands for a new position.
        View.OnClickListener listener = new RouteItemClickListener(parent, position);
        viewHolder.container.setOnClickListener(listener);

        return row;
    }

    /**
     * Views found once per inflated cell and reused through the row tag.
     */
    public static final class RouteViewHolder
    {
        public TextView title;
        public ImageView image;
        public TextView description;
        public TextView duration;
        public TextView length;

        public LinearLayout container;
    }

}
