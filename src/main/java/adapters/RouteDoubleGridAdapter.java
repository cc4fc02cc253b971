/*
 * Shows routes two per grid cell: each RouteDouble supplies a first route and an optional second
 * one, and getView fills both halves of one inflated row from them. Views are cached in a
 * RouteDoubleViewHolder stored as the row tag, and destination colours are applied only when a row
 * is first inflated. On each bind, each half gets a title, a formatted subtitle or a fallback
 * string, duration and distance for RouteItem entries, an image with a destination fallback, and a
 * listener that turns a tap into a GridView item click. When the second route is null, its views
 * are hidden with GONE.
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
import app.poi.RouteEntry;
import app.poi.RouteItem;
import app.settings.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.model.RouteDouble;
import com.cyrotia.mtg.model.hotel.Node;

import java.util.List;

public final class RouteDoubleGridAdapter extends ArrayAdapter
{
    /**
     * A nonzero value sets duration and length text to 15sp on every bind; with 0, their size is
     * never set here.
     */
    public int largeText;
    public RouteDoubleGridAdapter(Activity activity, List<RouteDouble> routeList, int largeText)
    {
        super(activity, R.layout.route_grid_item2, R.id.title, routeList);
        this.activity = activity;
        this.routes = routeList;
        this.largeText = largeText;
    }

    public Activity activity;

    /**
     * getItem and getView read this list by position.
     */
    public List<RouteDouble> routes;
    @Override
    public Object getItem(int position)
    {
        return routes.get(position);
    }

    /**
     * Picks the fallback image name. If a destination with a non-null getLogo() exists, it uses
     * the first entry of that array; otherwise it uses the destination image saved in preferences.
     * An empty logo array yields null, and preferences are not tried.
     */
    public String getRouteImageName(){
        String image_name = null;
        if (AppData.getInstance().getDestination()!=null && AppData.getInstance().getDestination().getLogo()!=null) {
            String[] gallery_images = AppData.getInstance().getDestination().getLogo();
            if (gallery_images!=null && gallery_images.length>0){
                image_name = gallery_images[0];
            }
        } else {
            image_name = AppPreferences.instance.getDestinationImage();
        }
        // use the tablet variant of the destination image
        if (image_name!=null && !image_name.isEmpty()) {
            // String.replace swaps every occurrence, so "city_mobile.jpg" becomes
            // "city_tablet.jpg".
            image_name = image_name.replace("mobile","tablet");
        }
        return image_name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        final RouteDoubleViewHolder viewHolder;
        if (row == null)
        {
            LayoutInflater layoutInflater = activity.getLayoutInflater();

            {
                row = layoutInflater.inflate(R.layout.route_grid_item_mosaic2_edges, parent, false);

            }
            viewHolder = new RouteDoubleViewHolder();
            LinearLayout mainLayout = (LinearLayout)row.findViewById(R.id.routeGridItemDouble);
            viewHolder.title = row.findViewById(R.id.routeTitle);
            viewHolder.image = row.findViewById(R.id.routeImage);
            viewHolder.description = row.findViewById(R.id.description);
            // Made non-focusable so it does not take focus inside the grid cell.
            viewHolder.description.setFocusable(false);
            viewHolder.duration = row.findViewById(R.id.duration);
            viewHolder.length = row.findViewById(R.id.length);
            viewHolder.container = row.findViewById(R.id.routeGridItem);

            //Second item
            viewHolder.cardView = row.findViewById(R.id.card_view_outerS);
            viewHolder.secondTitle = row.findViewById(R.id.routeTitleS);
            viewHolder.secondImage = row.findViewById(R.id.routeImageS);
            viewHolder.secondDescription = row.findViewById(R.id.descriptionS);
            viewHolder.secondDescription.setFocusable(false);
            viewHolder.secondDuration = row.findViewById(R.id.durationS);
            viewHolder.secondLength = row.findViewById(R.id.lengthS);
            viewHolder.secondContainer = row.findViewById(R.id.routeGridItemS);

            // Colours are parsed with Color.parseColor, which throws IllegalArgumentException on a
            // malformed string. They are set only here, so a recycled row keeps the colours it got
            // when it was inflated.
            Node destinationNode = AppData.getInstance().getNodeById(AppPreferences.instance.getDestinationId());
            if(destinationNode != null){
                viewHolder.container.setBackgroundColor(Color.parseColor(destinationNode.getGalleryGradientBGColor()));
                viewHolder.secondContainer.setBackgroundColor(Color.parseColor(destinationNode.getGalleryGradientBGColor()));
                viewHolder.title.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.description.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.duration.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.length.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.secondTitle.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.secondDescription.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.secondDuration.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
                viewHolder.secondLength.setTextColor(Color.parseColor(destinationNode.getGalleryFontColor()));
            }
            row.setTag(viewHolder);
        }
        else
        {
            viewHolder = (RouteDoubleViewHolder)row.getTag();
        }
        RouteDouble item = routes.get(position);

        viewHolder.title.setText(item.getRoute1().name);
        // The size is set on every bind and overrides the layout's size.
        viewHolder.title.setTextSize(22f);
        // A missing second route hides its title, container and card; the same test further down
        // also hides its description, figures and image.
        if (item.getRoute2()!=null) {
            viewHolder.secondTitle.setText(item.getRoute2().name);
            viewHolder.secondTitle.setTextSize(22f);
            viewHolder.secondTitle.setVisibility(View.VISIBLE);
            viewHolder.secondContainer.setVisibility(View.VISIBLE);
            viewHolder.cardView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.secondTitle.setVisibility(View.GONE);
            viewHolder.secondContainer.setVisibility(View.GONE);
            viewHolder.cardView.setVisibility(View.GONE);
        }
        String description = item.getRoute1().subtitle;

        // A null or empty subtitle shows the route_has_no_summary string; any other subtitle goes
        // through BitmapDecoder.formatText first.
        if (description != null && !description.isEmpty())
        {
            description = BitmapDecoder.formatText(description);
        }
        else {
            description = activity.getString(R.string.route_has_no_summary);

        }
        viewHolder.description.setText(description);

        if (item.getRoute2()!=null) {
            String descriptionS = item.getRoute2().subtitle;
            if (descriptionS != null && !descriptionS.isEmpty()) {
                descriptionS = BitmapDecoder.formatText(descriptionS);
            } else {
                descriptionS = activity.getString(R.string.route_has_no_summary);
            }
            viewHolder.secondDescription.setText(descriptionS);
            viewHolder.secondDescription.setVisibility(View.VISIBLE);
        } else {
            viewHolder.secondDescription.setVisibility(View.GONE);
        }

        // Only RouteItem entries show figures. A zero duration or distance leaves that view
        // visible but empty, while other entries hide both views with GONE.
        if (item.getRoute1() instanceof RouteItem) {
            RouteEntry rou = item.getRoute1();
            viewHolder.duration.setVisibility(View.VISIBLE);
            viewHolder.length.setVisibility(View.VISIBLE);

            viewHolder.duration.setText(rou.getDurationMinutes()==0 ? "" : rou.getDurationText());
            // The distance text is built for the activity's current configuration locale.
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
            // The size is applied in both branches, so a recycled row gets the same size whichever
            // branch ran.
            if (this.largeText != 0) {
                viewHolder.duration.setTextSize(15f);
                viewHolder.length.setTextSize(15f);
            }
        }

        if (item.getRoute2()!=null) {
            if (item.getRoute2() instanceof RouteItem) {
                RouteEntry rou2 = item.getRoute2();
                viewHolder.secondDuration.setVisibility(View.VISIBLE);
                viewHolder.secondLength.setVisibility(View.VISIBLE);
                viewHolder.secondDuration.setText(rou2.getDurationMinutes()==0 ? "" : rou2.getDurationText());
                viewHolder.secondLength.setText(rou2.getDistanceMeters2()==0 ? "" : rou2.getDistanceText(activity.getResources().getConfiguration().locale));
                if (this.largeText != 0) {
                    viewHolder.secondDuration.setTextSize(15f);
                    viewHolder.secondLength.setTextSize(15f);
                }
            }
            else {
                viewHolder.secondDuration.setText("");
                viewHolder.secondLength.setText("");
                viewHolder.secondDuration.setVisibility(View.GONE);
                viewHolder.secondLength.setVisibility(View.GONE);
                if (this.largeText != 0) {
                    viewHolder.secondDuration.setTextSize(15f);
                    viewHolder.secondLength.setTextSize(15f);
                }
            }
        } else {
            // With no second route, only text and visibility are reset; text sizes are left as
            // they were.
            viewHolder.secondDuration.setText("");
            viewHolder.secondLength.setText("");
            viewHolder.secondDuration.setVisibility(View.GONE);
            viewHolder.secondLength.setVisibility(View.GONE);
        }

        {
            // Prefers the first drawable of the route's ImagePair. When there is none, the image
            // is loaded by the name from getRouteImageName() through getImageByName, which also
            // receives the target ImageView.
            ImagePair drawables = AppData.getInstance().getImages(item.getRoute1());
            Drawable d = null;
            if (drawables != null)
                d = drawables.firstDrawable;
            if (d != null) {
                viewHolder.image.setImageDrawable(d);
            }
            else
            {
                viewHolder.image.setImageDrawable(AppData.getInstance().getImageByName(getRouteImageName(), viewHolder.image));
            }
            viewHolder.image.setVisibility(View.VISIBLE);

            // A new listener is set on every bind because the position a recycled row stands for
            // changes.
            View.OnClickListener listener = new RouteDoubleFirstClickListener(parent, position);
            viewHolder.container.setOnClickListener(listener);
        }

        if (item.getRoute2()!=null) {
            ImagePair drawables2 = AppData.getInstance().getImages(item.getRoute2());
            Drawable d = null;
            if (drawables2 != null)
                d = drawables2.firstDrawable;
            if (d != null) {
                viewHolder.secondImage.setImageDrawable(d);
            }
            else
            {
                viewHolder.secondImage.setImageDrawable(AppData.getInstance().getImageByName(getRouteImageName(), viewHolder.secondImage));
            }
            viewHolder.secondImage.setVisibility(View.VISIBLE);

            // This listener carries the same position as the first half's listener, so the grid
            // can tell the two halves apart only by the view passed with the click.
            View.OnClickListener listener = new RouteDoubleSecondClickListener(parent, position);
            viewHolder.secondContainer.setOnClickListener(listener);
        } else {
            viewHolder.secondImage.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Holds the views of both halves, found once at inflation; cardView is hidden together with
     * the second half.
     */
    public static final class RouteDoubleViewHolder
    {
        public LinearLayout container;
        public TextView title;
        public ImageView image;
        public TextView description;
        public TextView duration;
        public TextView length;

        public LinearLayout secondContainer;
        public TextView secondTitle;
        public ImageView secondImage;
        public TextView secondDescription;
        public TextView secondDuration;
        public TextView secondLength;

        public View cardView;
    }

}
