/*
 * Fragment showing a route panel with two lists: the destination's routes and the user's favorite
 * routes, which end with an entry for adding a route. Tapping the close button or the background
 * asks the host activity to close the panel, and closePanel picks the call by host type,
 * RouteActivity or FastMapActivity. itemActions handles taps on user-route items: the add entry
 * starts a new route, other ids open that favorite, and selectHotel asks for confirmation before
 * deleting one. loadUserRoutes passes the callback field to the adapter, so the host should set it
 * before the view is created.
 */
package app.callbacks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelSelectionListener;
import com.cyrotia.mtg.model.mobile.Route;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import app.dialog.AlertDialogBuilder;
import app.settings.AppPreferences;
import app.ui.adapter.LabelledImageAdapter;
import app.ui.adapter.RouteMapListAdapter;

import java.util.ArrayList;
import java.util.List;

public class RouteListFragment extends Fragment {
	public RouteMapListAdapter routesAdapter;
	public RecyclerView routeList;
	public RecyclerView userRoutesRecycler;
	/**
	 * Favorite routes followed by one extra add-route entry, rebuilt on each load.
	 */
	public ArrayList<UserRoute> userRoutes;
	public LabelledImageAdapter userRoutesAdapter;
	/** the hosting activity, set by it */
	public AGActionBarActivity callback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout params on the layout's root element are not
		// applied.
		View root = inflater.inflate(R.layout.fragment_route_list, null);

		routeList = (RecyclerView) root.findViewById(R.id.recyclerView);
		userRoutesRecycler = (RecyclerView) root.findViewById(R.id.userRoutesRecyclerView);
		LinearLayout userRoutesLayout = (LinearLayout) root.findViewById(R.id.userRoutesLayout);
		TextView userRoutesTitle = (TextView) root.findViewById(R.id.userRoutesTextView);
		// Both user-route views start hidden; showUserRoutes shows them.
		userRoutesLayout.setVisibility(View.GONE);
		userRoutesTitle.setVisibility(View.GONE);

		ImageView closeButton=(ImageView)root.findViewById(R.id.closeButton);
		// The close button and the root view both close the panel through the same static helper.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePanel(RouteListFragment.this);
			}
		});

		//Provides free walk route
		Route freeWalk = new Route();
		freeWalk.setId("free_walk");
		freeWalk.setName(ResourceProvider.getStringForCurrentLocale(R.string.free_walk));
		freeWalk.setSummary(ResourceProvider.getStringForCurrentLocale(R.string.free_walk_description));
		String photoString = null;

		// The destination logo supplies the photo only when a destination is set and has one.
		// Otherwise the stored destination image is used. An empty array leaves photoString null.
		if (AppData.getInstance().getDestination() != null && AppData.getInstance().getDestination().getLogo() != null) {
			String photos[] = AppData.getInstance().getDestination().getLogo();
			if (photos != null && photos.length > 0) {
				photoString = photos[0];
			}
		} else {
			photoString = AppPreferences.instance.getDestinationImage();
		}
		// Every occurrence of "mobile" in the path becomes "tablet", e.g. ".../mobile/logo.png"
		// becomes ".../tablet/logo.png"; null or empty strings are left alone.
		if(photoString!=null && !photoString.isEmpty()){
			photoString=photoString.replace("mobile","tablet");
		}
		// The same string, possibly null, fills all three photo slots.
		freeWalk.setPhoto(new String[] { photoString, photoString, photoString });

		List<Route> theRoutes = AppData.getInstance().getDestination().getRoutes();
		ArrayList<Route> routesList = new ArrayList<>(theRoutes);
		theRoutes.add(0, freeWalk);

		routesAdapter = new RouteMapListAdapter(routesList);

		int len = routesList.size();

		// Register layout for the list of routes
		routeList.setLayoutManager(new LinearLayoutManager(getActivity()));
		routeList.setAdapter(routesAdapter);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePanel(RouteListFragment.this);
			}
		});
		// Must run after the recycler lookups above, since loadUserRoutes uses userRoutesRecycler.
		loadUserRoutes();
		return root;
	}

	/**
	 * The host is found through getActivity; a detached fragment or any other host type makes this
	 * a no-op.
	 */
	public static void closePanel(RouteListFragment fragment) {
		if (fragment.getActivity() instanceof RouteActivity) {
			((RouteActivity)fragment.getActivity()).hideRoutesList();
		} else if (fragment.getActivity() instanceof FastMapActivity){
			((FastMapActivity)fragment.getActivity()).closeRouteList();
		}
	}

	/** shows the user's routes instead of the destination's routes, or the other way round */
	public void showUserRoutes(boolean show) {
		// getView is null before onCreateView or after the view is destroyed, and then nothing
		// changes.
		View root = getView();
		if (root == null)
			return;
		root.findViewById(R.id.userRoutesLayout).setVisibility(show ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.userRoutesTextView).setVisibility(show ? View.VISIBLE : View.GONE);
		// Showing the user routes hides the destination list, and hiding them shows it again.
		setListHidden(show);
	}

	/** rebuilds the user's routes */
	public void reload() {
		loadUserRoutes();
	}

	/**
	 * Needs routeList, which is only assigned in onCreateView.
	 */
	public void setListHidden(boolean hidden) {
		routeList.setVisibility(hidden?View.GONE:View.VISIBLE);
	}

	public void loadUserRoutes()
	{
		// Copied into a new list so that appending the add entry does not touch the list
		// FavoritesHelper returns.
		userRoutes = new ArrayList<>(FavoritesHelper.getFavoriteRoutes());
		// Extra entry that lets the user create a new route
		UserRoute addRoute = new UserRoute();
		addRoute.setId("plusRoute");
		addRoute.setName(ResourceProvider.getStringForCurrentLocale(R.string.nb_add_route));
		// Appended last, so the add entry always follows the saved routes.
		userRoutes.add(addRoute);

		// The callback field is set by the hosting activity, not in this class.
		userRoutesAdapter = new LabelledImageAdapter(callback, userRoutes, R.layout.user_route_grid_item, itemActions);
		// Each call builds a new adapter and layout manager, replacing the old ones, which is how
		// reload shows the current favorites.
		userRoutesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
		userRoutesRecycler.setAdapter(userRoutesAdapter);
	}

	/**
	 * Built during construction with this fragment passed to RouteItemActions; the overrides below
	 * use the fragment's activity, context and resources.
	 */
	public final HotelSelectionListener itemActions = new RouteItemActions(this) {
		@Override
		public void onViewTextChosen(View sender, String uId) {
			// Matches the id given to the add entry in loadUserRoutes; calling equals on the
			// literal keeps a null uId out of this branch.
			if ("plusRoute".equals(uId)) {
				// In both hosts the list is closed before the new route is started.
				if (getActivity() instanceof RouteActivity) {
					((RouteActivity)getActivity()).hideRoutesList();
					((RouteActivity)getActivity()).startNewRoute();
				} else if (getActivity() instanceof FastMapActivity) {
					((FastMapActivity)getActivity()).closeRouteList();
					((FastMapActivity)getActivity()).startNewRoute();
				}
			} else {
				// The favorite is looked up by id: RouteActivity chooses it as the route, while
				// FastMapActivity opens it in the route editor.
				if (getActivity() instanceof RouteActivity) {
					((RouteActivity) getActivity()).hideRoutesList();
					((RouteActivity) getActivity()).chooseRoute(FavoritesHelper.getFavoriteRoute(uId));
				} else if (getActivity() instanceof FastMapActivity) {
					((FastMapActivity) getActivity()).closeRouteList();
					((FastMapActivity) getActivity()).showRouteEditor(FavoritesHelper.getFavoriteRoute(uId));
				}
			}
		}

		@Override
		public void selectHotel(String uId) {
			// The message is the localized delete question, a space, and the route name; yes runs
			// DeleteFavoriteClickListener for this uId, and no has no listener.
			AlertDialogBuilder.instance.buildWithTwoButtons(getContext(), "",
					getResources().getString(R.string.is_delete) + " " + FavoritesHelper.getFavoriteRoute(uId).getName(),
					getContext().getString(R.string.answer_yes), getContext().getString(R.string.answer_no), new DeleteFavoriteClickListener(this, uId), null,
					R.layout.alert_dialog_planning).show();
		}
	};
}
