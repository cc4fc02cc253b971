/*
 * Shows one route's summary, image, name and duration or distance, and starts the route screen
 * from its button. onCreate resolves the route from the "item_id" argument, onCreateView inflates
 * the layout and wires the button, and onViewCreated fills the views through bindRoute. bindRoute
 * can also be called from outside; before the view exists it only stores the route.
 */
package app.callbacks;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.activities.RouteDetailActivity;
import app.imageloader.BitmapDecoder;
import app.player.RouteController;
import app.poi.ImagePair;
import app.poi.LabelledItem;
import app.poi.RouteItem;
import events2.TextResult;

import java.util.Map;

/**
 * A fragment showing the details of a single route.
 */
public final class RouteDetailFragment extends Fragment {

    /**
     * Set by onCreate or bindRoute; the start button reads its id when clicked.
     */
    public LabelledItem route;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RouteDetailFragment() {
    }

    /**
     * Stores the route first, then returns if there is no view yet, so onViewCreated can bind it
     * later. A null route leaves the views as they were.
     */
    public final void bindRoute(LabelledItem route) {
        this.route = route;

        if(getView() == null)
            return;

        String summary = null;
        if(this.route != null) {
            String subTitle = route.getSubtitle();
            // A null or empty subtitle shows the "no summary" string; otherwise the text goes
            // through BitmapDecoder.formatText.
            if(subTitle == null || subTitle.isEmpty())
                summary = getString(R.string.route_has_no_summary);
            else
                summary = BitmapDecoder.formatText(subTitle);

            TextView desc = (TextView) getView().findViewById(R.id.route_detail);
            desc.setText(summary);

            String routeName = route.getName();
            ImagePair ip = AppData.getInstance().getImages(route);
            Drawable img = ip != null ? ip.firstDrawable : null;
            ImageView imgView = (ImageView) getView().findViewById(R.id.fr_rou_detail_img);
            // Without an image, the view keeps whatever drawable it already had.
            if(img != null)
                imgView
                    .setImageDrawable(img);

            ((TextView) (getView().findViewById(R.id.route_name))).setText(route.getName());

            ImageView durationIcon = (ImageView) (getView().findViewById(R.id.btn_route_detail_duration));
            ImageView distanceIcon = (ImageView) (getView().findViewById(R.id.btn_route_detail_distance));
            ImageView headphonesIcon = (ImageView) (getView().findViewById(R.id.btn_route_detail_headphones));
            TextView duration = (TextView) (getView().findViewById(R.id.route_detail_duration));
            TextView distance = (TextView) (getView().findViewById(R.id.route_detail_distance));
            TextView headphones = (TextView) (getView().findViewById(R.id.route_detail_headphones));

            // Full routes show duration and distance text, each left blank when its value is zero;
            // for example, 0 minutes gives "" instead of a duration text. The distance is
            // formatted for the activity's locale.
            if(this.route instanceof RouteItem) {
                RouteItem routeItem = (RouteItem) this.route;

                duration.setVisibility(View.VISIBLE);
                distance.setVisibility(View.VISIBLE);
                headphones.setVisibility(View.GONE);
                String durationStr = routeItem.getDurationMinutes() == 0 ? "" : routeItem.getDurationText();
                String distanceStr = routeItem.getDistanceMeters2() != 0 ? routeItem.getDistanceText(getActivity().getResources().getConfiguration().locale) : "";

                duration.setText(durationStr);
                distance.setText(distanceStr);

                durationIcon.setImageResource(R.drawable.ic_route_duration_black);
                distanceIcon.setImageResource(R.drawable.ic_route_distance_black);

            }else{
                duration.setText("");
                distance.setText("");
                headphones.setText("");

                duration.setVisibility(View.GONE);
                distance.setVisibility(View.GONE);
                headphones.setVisibility(View.GONE);

                durationIcon.setImageResource(R.drawable.ic_free_walk_29px);
                distanceIcon.setImageResource(R.drawable.ic_map_29px);

            }

            // The headphones text is hidden in both branches and its icon here, so that row never
            // shows.
            headphonesIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument holds a numeric id as a string, and the first string key whose mapped
        // integer equals it selects the route. Any exception in this lookup is swallowed.
        if(this.getArguments() != null && this.getArguments().containsKey("item_id")) {
            String routeKey = null;
            try {
                for(Map.Entry<String, Integer> r : AppData.getInstance().getRoutesStringIdsToIntegers().entrySet()) {
                    if(r.getValue().equals(Integer.parseInt(getArguments().getString("item_id")))) {
                        routeKey = r.getKey();
                        break;
                    }
                }

                if(routeKey != null)
                    route = AppData.getInstance().getRoute(routeKey);
            }catch(Exception e) {}

            // When no key matched, the parsed number is passed directly to getRoutes().get.
            if(route == null)
                route = AppData.getInstance().getRoutes().get(Integer.parseInt(getArguments().getString("item_id")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_route_detail, container, false);
        final Button goButton = (Button) v.findViewById(R.id.btn_start);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the route's id as "key_route_id", so route must be set by the time of the
                // click.
                Intent i = new Intent(getActivity(), RouteActivity.class);
                Bundle b = new Bundle();
                b.putInt("key_route_id", route.getId());
                i.putExtras(b);
                startActivity(i);
                // Only a RouteDetailActivity host is closed; any other host stays open after the
                // route screen starts.
                if(getActivity() instanceof RouteDetailActivity)
                    getActivity().finish();
                // The TextResult event goes out through RouteController after the route screen has
                // been started.
                RouteController.getInstance().dispatchEvent(new TextResult());
            }
        });

        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the route resolved in onCreate now that getView() is non-null.
        bindRoute(route);
    }
}
