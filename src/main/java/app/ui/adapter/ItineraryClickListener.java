/*
 * Handles a tap on an itinerary row's map icon: it makes that itinerary current in AppData,
 * redraws its legs on the map, zooms the map to cover the points of every path from
 * getTransportPaths, and hides the transport settings view. The adapter's listener must be an
 * ItinerarySelectionHandler whose settings view is hosted by a FastMapActivity, otherwise the
 * casts throw. With no listener the tap does nothing.
 */
package app.ui.adapter;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.TransportSettingsView.ItinerarySelectionHandler;
import com.cyrotia.mtg.model.mobile.LatLng;
import app.ui.support.RoutePath;

import java.util.ArrayList;

public final class ItineraryClickListener implements View.OnClickListener {

    public final ItineraryListAdapter.ItineraryViewHolder holder;

    public ItineraryClickListener(ItineraryListAdapter.ItineraryViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (holder.adapter.listener != null) {
            Itinerary itinerary = holder.itinerary;
            ItinerarySelectionHandler handler = (ItinerarySelectionHandler)holder.adapter.listener;
            AppData.getInstance().setCurrentLeg(null);
            AppData.getInstance().setCurrentItinerary(itinerary);
            ((FastMapActivity)handler.settingsView.host).drawItineraryLegs();
            ArrayList<LatLng> points = new ArrayList<>();
            for (RoutePath rp : AppData.getInstance().getTransportPaths()) {
                points.addAll(rp.points);
            }
            ((FastMapActivity)handler.settingsView.host).fitMapToPoints(points);
            handler.settingsView.hide();
        }
    }

}
