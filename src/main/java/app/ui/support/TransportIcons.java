/*
 * Maps transport modes between the forms the app uses: mode strings, flag bits from the user's
 * settings, GTFS route types, icons and colours. It also turns a GraphHopper routing answer into
 * the Plan of itineraries and legs that the screens show. flagOf and isAllowed decide for one mode
 * at a time, and blockedRouteTypes applies them to route types 0 to 7 to build the request mask.
 * toTransportGraph converts each path with toLeg, which takes the mode from getMode, the times
 * from ISO strings and the endpoints from stops or geometry; getIcon, getColor and getRouteColor
 * then style the converted legs.
 */
package app.ui.support;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.LegGeometry;
import com.cyrotia.audioguide.data.transport.Place;
import com.cyrotia.audioguide.data.transport.Plan;
import com.cyrotia.audioguide.data.transport.TransportGraph;
import com.cyrotia.audioguide.data.transport.graphhopper.Graph;
import com.cyrotia.audioguide.data.transport.graphhopper.Leg;
import com.cyrotia.audioguide.data.transport.graphhopper.Path;
import com.cyrotia.audioguide.london.R;

import java.time.OffsetDateTime;

/**
 * Transport modes: the flag bit of each mode (as toggled in TransportSettingsView), its GTFS route
 * types, icon and colour; and the conversion of a GraphHopper answer into the plan the screens
 * show.
 */
public final class TransportIcons {
    /**
     * Each mode has its own bit, so one settings value can hold several modes joined with OR, for
     * example FLAG_BUS | FLAG_TRAM = 0xC.
     */
    public static final int FLAG_BUS = 0x4;
    public static final int FLAG_TRAM = 0x8;
    public static final int FLAG_TRAIN = 0x10;
    public static final int FLAG_SUBWAY = 0x20;
    public static final int FLAG_FUNICULAR = 0x40;
    public static final int FLAG_BOAT = 0x80;

    private TransportIcons() {
    }

    /** Flag bit of a mode; WALK and unknown modes have none and are always allowed. */
    public static int flagOf(String mode) {
        if (mode == null) {
            return 0;
        }
        // The strings are the mode names that modeOfRouteType and getMode return; matching is
        // case-sensitive.
        switch (mode) {
            case "BUS":
                return FLAG_BUS;
            case "TRAM":
                return FLAG_TRAM;
            case "RAIL":
                return FLAG_TRAIN;
            case "SUBWAY":
                return FLAG_SUBWAY;
            case "FUNICULAR":
                return FLAG_FUNICULAR;
            case "FERRY":
                return FLAG_BOAT;
            default:
                return 0;
        }
    }

    public static boolean isAllowed(int flags, String mode) {
        int flag = flagOf(mode);
        // Example: flags 0xC allow BUS and TRAM. RAIL has flag 0x10, and 0xC & 0x10 = 0, so RAIL
        // is not allowed; WALK has flag 0 and always passes.
        return flag == 0 || (flags & flag) == flag;
    }

    /**
     * GraphHopper's pt.blocked_route_types mask: bit n blocks GTFS route type n. Every type whose
     * mode is off in flags is blocked.
     */
    public static int blockedRouteTypes(int flags) {
        int blocked = 0;
        // Only route types 0 to 7 are checked. Example with flags 0xC: TRAM (0) and BUS (3) pass,
        // while SUBWAY 1, RAIL 2, FERRY 4 and cable types 5 to 7 are blocked, giving 2 + 4 + 16 +
        // 32 + 64 + 128 = 246.
        for (int routeType = 0; routeType <= 7; routeType++) {
            if (!isAllowed(flags, modeOfRouteType(routeType))) {
                blocked |= 1 << routeType;
            }
        }
        return blocked;
    }

    /** Mode of a GTFS route type: 0 tram, 1 subway, 2 rail, 3 bus, 4 ferry, 5..7 cable lines. */
    public static String modeOfRouteType(int routeType) {
        switch (routeType) {
            case 0:
                return "TRAM";
            case 1:
                return "SUBWAY";
            case 2:
                return "RAIL";
            case 4:
                return "FERRY";
            case 5:
            case 6:
            case 7:
                return "FUNICULAR";
            // Type 3 and every number not listed above, including those above 7, map to BUS.
            default:
                return "BUS";
        }
    }

    /** WALK for a walking leg; a vehicle leg without a route type counts as BUS. */
    public static String getMode(Leg leg) {
        // Only the exact lower-case type walk counts as walking.
        if ("walk".equals(leg.getType())) {
            return "WALK";
        }
        return modeOfRouteType(leg.routeType == null ? 3 : leg.routeType);
    }

    public static TransportGraph toTransportGraph(Graph graph) {
        Plan plan = new Plan();
        // Every path gives one itinerary, in the same order, even when it has no legs; such an
        // itinerary keeps its default start, end and duration.
        for (Path path : graph.getPaths()) {
            Itinerary itinerary = new Itinerary();
            for (Leg ghLeg : path.getLegs()) {
                itinerary.legs.add(toLeg(ghLeg));
            }
            if (!itinerary.legs.isEmpty()) {
                itinerary.startTime = itinerary.legs.get(0).startTime;
                itinerary.endTime = itinerary.legs.get(itinerary.legs.size() - 1).endTime;
                // Whole seconds by long division: a trip from 09:00:00 to 09:25:30 is 1,530,000 ms
                // and gives 1530.
                itinerary.duration = (itinerary.endTime - itinerary.startTime) / 1000;
            }
            plan.itineraries.add(itinerary);
        }
        return new TransportGraph(plan);
    }

    public static com.cyrotia.audioguide.data.transport.Leg toLeg(Leg ghLeg) {
        com.cyrotia.audioguide.data.transport.Leg leg = new com.cyrotia.audioguide.data.transport.Leg();
        leg.mode = getMode(ghLeg);
        leg.headsign = ghLeg.tripHeadsign;
        leg.startTime = parseTime(ghLeg.departureTime);
        leg.endTime = parseTime(ghLeg.arrivalTime);
        // The leg's duration keeps fractions of a second, so 90,500 ms gives 90.5; a missing time
        // has already become 0 in parseTime.
        leg.duration = (leg.endTime - leg.startTime) / 1000.0;
        // The geometry is written as POINTS followed by lon lat pairs split by semicolons. The
        // length test first becomes true after the first pair, because POINTS is 6 characters
        // long, so two points give POINTS13.4 52.5;13.41 52.51. With no geometry the string is
        // just POINTS.
        StringBuilder points = new StringBuilder("POINTS");
        if (ghLeg.geometry != null) {
            for (double[] c : ghLeg.geometry.coordinates) {
                if (points.length() > 6) {
                    points.append(';');
                }
                points.append(c[0]).append(' ').append(c[1]);
            }
        }
        leg.legGeometry = new LegGeometry();
        leg.legGeometry.points = points.toString();
        // Endpoints come from the first and last stop when the leg has stops, else from the first
        // and last point of its geometry, else from empty places, so from and to are never null.
        if (ghLeg.stops != null && !ghLeg.stops.isEmpty()) {
            leg.from = toPlace(ghLeg.stops.get(0));
            leg.to = toPlace(ghLeg.stops.get(ghLeg.stops.size() - 1));
        } else if (ghLeg.geometry != null && !ghLeg.geometry.coordinates.isEmpty()) {
            leg.from = toPlace(ghLeg.geometry.coordinates.get(0));
            leg.to = toPlace(ghLeg.geometry.coordinates.get(ghLeg.geometry.coordinates.size() - 1));
        } else {
            leg.from = new Place();
            leg.to = new Place();
        }
        return leg;
    }

    private static Place toPlace(Leg.Stop stop) {
        Place place = new Place();
        place.name = stop.stopName;
        place.stopSequence = stop.stopSequence;
        if (stop.geometry != null && stop.geometry.coordinates != null) {
            // Coordinates are in longitude, latitude order; without stop geometry, lat and lon
            // keep their default values.
            place.lon = stop.geometry.coordinates[0];
            place.lat = stop.geometry.coordinates[1];
        }
        return place;
    }

    private static Place toPlace(double[] lonLat) {
        Place place = new Place();
        place.lon = lonLat[0];
        place.lat = lonLat[1];
        return place;
    }

    private static long parseTime(String time) {
        if (time == null) {
            return 0;
        }
        // Expects an ISO-8601 time with an offset; any other text makes OffsetDateTime.parse throw
        // DateTimeParseException, which reaches the caller.
        return OffsetDateTime.parse(time).toInstant().toEpochMilli();
    }

    public static int getIcon(String mode) {
        if (mode == null) {
            // A null mode gets the empty circle icon, and so does any mode not listed below.
            return R.drawable.ic_directions_empty_circle_24dp;
        }
        switch (mode) {
            case "WALK":
                return R.drawable.ic_directions_walk_black_circle_24dp;
            case "BUS":
                return R.drawable.ic_directions_bus_black_circle_24dp;
            case "TRAM":
                return R.drawable.ic_directions_tram_black_circle_24dp;
            case "RAIL":
                return R.drawable.ic_directions_train_black_circle_24dp;
            case "SUBWAY":
                return R.drawable.ic_directions_subway_black_circle_24dp;
            case "FUNICULAR":
                return R.drawable.ic_directions_cablecar_black_circle_24dp;
            case "FERRY":
                return R.drawable.ic_directions_boat_black_circle_24dp;
            default:
                return R.drawable.ic_directions_empty_circle_24dp;
        }
    }

    public static View createModeIcon(Context context, String mode) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(getIcon(mode));
        // The mode string serves as the icon's accessibility description.
        icon.setContentDescription(mode);
        return icon;
    }

    /** The headsign next to a vehicle leg's icon; a walking leg gets nothing. */
    public static View createLegExtraView(Context context, com.cyrotia.audioguide.data.transport.Leg leg) {
        if ("WALK".equals(leg.getMode()) || leg.getHeadsign() == null) {
            // Callers must handle null, which is returned for walking legs and for legs without a
            // headsign.
            return null;
        }
        TextView text = new TextView(context);
        text.setText(leg.getHeadsign());
        text.setTextColor(getRouteColor(context, leg));
        return text;
    }

    /** The route's own colour when the feed gives one, otherwise the mode's colour. */
    public static int getRouteColor(Context context, com.cyrotia.audioguide.data.transport.Leg leg) {
        if (leg.getRouteColor() != null && !leg.getRouteColor().isEmpty()) {
            try {
                // The route colour is expected as hex digits without the #, so E53935 becomes
                // #E53935; any text that parseColor rejects falls through to the mode colour.
                return Color.parseColor("#" + leg.getRouteColor());
            } catch (IllegalArgumentException e) {
                // not a colour: fall back to the mode colour
            }
        }
        return getColor(context, leg);
    }

    public static int getColor(Context context, com.cyrotia.audioguide.data.transport.Leg leg) {
        String mode = leg.getMode();
        if (mode == null) {
            // A null mode gives grey, as do modes not listed below.
            return Color.GRAY;
        }
        switch (mode) {
            case "WALK":
                return Color.rgb(0x55, 0x55, 0x55);
            case "BUS":
                return Color.rgb(0x1e, 0x88, 0xe5);
            case "TRAM":
                return Color.rgb(0xe5, 0x39, 0x35);
            case "RAIL":
                return Color.rgb(0x43, 0xa0, 0x47);
            case "SUBWAY":
                return Color.rgb(0x8e, 0x24, 0xaa);
            case "FUNICULAR":
                return Color.rgb(0xfb, 0x8c, 0x00);
            case "FERRY":
                return Color.rgb(0x00, 0x89, 0x7b);
            default:
                return Color.GRAY;
        }
    }
}
