/*
 * Lists routes as rows that expand when selected, showing a larger image, a description and
 * buttons, and otherwise collapse to a fixed height. onBindViewHolder passes whether the row
 * equals selectedPosition to RouteViewHolder.bind. It also sets the map icons from the route id
 * stored in AppData and attaches click listeners to the row, icons and buttons. The holder's
 * selectRoute and clearSelection report choices to the hosting context as a ViewTextCallback and
 * refresh the whole list.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import com.cyrotia.mtg.model.mobile.Route;

import java.util.List;

public final class RouteMapListAdapter extends RecyclerView.Adapter<RouteMapListAdapter.RouteViewHolder> {
    public List<Route> routes;
    /**
     * Last position bound as selected; written by bind.
     */
    public int expandedPosition;
    /**
     * -1 means no row is expanded.
     */
    public int selectedPosition = -1;

    public RouteMapListAdapter(List<Route> routes) {
        this.routes = routes;
    }

    @NonNull
    @Override
    public RouteMapListAdapter.RouteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.route_map_list_item_layout, parent, false);
        return new RouteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RouteMapListAdapter.RouteViewHolder holder, int position) {
        Route route = routes.get(position);
        holder.bind(route, position, position == selectedPosition);

        // selected route ids are 1-based, 0 means none
        boolean chosen = position == AppData.getInstance().getSelectedRouteId() - 1;
        // With a stored id of 3, row 2 is chosen: its first icon is hidden but keeps its space,
        // and its second icon is removed. A stored id of 0 matches no row.
        holder.mapIcon1.setVisibility(chosen ? View.INVISIBLE : View.VISIBLE);
        holder.mapIcon2.setVisibility(chosen ? View.GONE : View.VISIBLE);
        holder.mapIcon1.setImageResource(R.drawable.ic_show_on_map_wrapper);
        holder.mapIcon2.setImageResource(R.drawable.ic_show_on_map_wrapper);
        holder.mapIcon1.setOnClickListener(new ChoiceClickListener( holder, chosen, position));
        holder.mapIcon2.setOnClickListener(new ActionClickListener2( holder, chosen, position));

        // Each listener captures this bind's position and flags, so listeners are replaced on
        // every bind to keep up with recycled holders.
        holder.itemView.setOnClickListener(new SelectionClickListener( holder, position == selectedPosition, position));
        holder.startButton.setOnClickListener(new PositionClickListener( position));
        holder.hideButton.setOnClickListener(new ViewHolderClickListener( holder));

    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public final class RouteViewHolder extends RecyclerView.ViewHolder {
        /** The enclosing adapter, for the holder's click listeners. */
        public final RouteMapListAdapter adapter = RouteMapListAdapter.this;
        public View rootView;
        public TextView titleText;
        public TextView descriptionText;
        public ImageView routeImage;
        public LinearLayout buttonsLayout;
        public Button startButton;
        public ImageView backgroundImage;
        public Button showButton;
        public Button hideButton;
        public ImageView mapIcon1;
        public ImageView mapIcon2;
        public ImageView closeIcon;


        public RouteViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleText = itemView.findViewById(R.id.routeTitleText);
            descriptionText = itemView.findViewById(R.id.routeDescriptionText);
            routeImage = itemView.findViewById(R.id.routeImage);
            buttonsLayout = itemView.findViewById(R.id.routeButtonsLayout);
            startButton = itemView.findViewById(R.id.startButton);
            backgroundImage = itemView.findViewById(R.id.routeBackground);
            showButton = itemView.findViewById(R.id.showButton);
            hideButton = itemView.findViewById(R.id.hideButton);

            mapIcon1 = itemView.findViewById(R.id.mapIcon1);
            mapIcon2 = itemView.findViewById(R.id.mapIcon2);
            closeIcon = itemView.findViewById(R.id.closeIcon);
        }

        /**
         * Fills the row from the route and switches between the collapsed and expanded looks; the
         * selected flag drives every visibility below.
         */
        void bind(Route route, int position, boolean selected) {
            if (route.getSummary() != null) {
                descriptionText.setText(Html.fromHtml(route.getSummary()));
            }

            String photo = null;
            // The "free_walk" route uses its first photo name as is; other routes resolve the name
            // against the container's media URL maps.
            if (route.getId().equals("free_walk")) {
                photo = route.getPhoto()[0];
            } else {

            AppDataContainer container = AppData.getInstance().getContainer();
            if (container != null) {
                try {
                    if (route.getPhoto() != null) {
                        photo = route.getPhoto()[0];
                    }
                    if (photo != null) {
                        // Names are rewritten to the tablet variant before lookup, e.g.
                        // "a-thumb.jpg" becomes "a-tablet.jpg". The matched map value is then
                        // prepended as a prefix, and hotel URLs are checked before city URLs.
                        photo = photo.replace("mobile", "tablet");
                        photo = photo.replace("thumb", "tablet");
                        if (container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(photo)) {
                            photo = container.hotelMediaUrls.get(photo) + photo;
                        } else if (container.cityMediaUrls != null && container.cityMediaUrls.containsKey(photo)) {
                            photo = container.cityMediaUrls.get(photo) + photo;
                        } else {
                            // A name found in neither map leaves no photo, so both image views
                            // keep whatever they showed before.
                            photo = null;
                        }
                    }
                } catch (Exception e) {
                    // Errors while resolving, such as an empty photo array, are logged and treated
                    // as no photo.
                    logging.Logger2.error("HotelInfoRouteListMapAdapter", "Exception!!!", e);
                    photo = null;
                }
            }
            }

            if (photo != null) {
                final String photoName = photo;
                // The same resolved name feeds both the collapsed background and the expanded
                // route image.
                Drawable image = AppData.getInstance().getImageByName(photo, backgroundImage);
                backgroundImage.setImageDrawable(image);
                image = AppData.getInstance().getImageByName(photoName, routeImage);
                routeImage.setImageDrawable(image);
            }

            if (route.getName() != null) {
                Spanned span = Html.fromHtml(route.getName());
                if (! selected) {
                    // Collapsed rows show the title on one line.
                    titleText.setMaxLines(1);
                }
                titleText.setText(span);
            }

            backgroundImage.setVisibility(selected ? View.GONE : View.VISIBLE);
            routeImage.setVisibility(selected ? View.VISIBLE : View.GONE);
            descriptionText.setVisibility(selected ? View.VISIBLE : View.GONE);
            buttonsLayout.setVisibility(selected ? View.VISIBLE : View.GONE);

            updateImageButtonsState(selected);

            showButton.setVisibility(View.GONE);

            itemView.setActivated(selected);

            ViewGroup.LayoutParams params;
            // Expanded rows wrap their content, while collapsed rows take the fixed
            // route_item_height dimension. The existing params object is changed in place.
            if (selected) {
                expandedPosition = position;
                params = rootView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                params = rootView.getLayoutParams();
                params.height = (int) rootView.getResources().getDimension(R.dimen.route_item_height);
            }
        }

        /**
         * Selected rows show mapIcon2 and closeIcon; collapsed rows show mapIcon1.
         */
        private void updateImageButtonsState(boolean selected) {
            mapIcon1.setVisibility(selected ? View.GONE : View.VISIBLE);
            mapIcon2.setVisibility(selected ? View.VISIBLE : View.GONE);
            closeIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        }

        /**
         * Requires the hosting context to implement ViewTextCallback, or the cast throws. The
         * route number sent is 1-based, so position 0 sends "1".
         */
        public final void selectRoute(View view, int position) {
            Context context = view.getContext();
            RouteMapListAdapter.this.notifyDataSetChanged();
            ((ViewTextCallback) context).onViewTextChosen(view, ""+(position + 1));
        }

        /**
         * Stores 0 as the route id, so on the refresh that follows, onBindViewHolder marks no row
         * as chosen. The callback receives "0".
         */
        public final void clearSelection(View view) {
            Context context = view.getContext();
            AppData.getInstance().setSelectedRouteId(0);
            ((ViewTextCallback) context).onViewTextChosen(view, "0");
            RouteMapListAdapter.this.notifyDataSetChanged();
        }
    }
}
