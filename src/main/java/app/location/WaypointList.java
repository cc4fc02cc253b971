/*
 * Parses an XML stream in two passes: each wpt element becomes a named point, then each point
 * becomes a Waypoint2 appended to waypoints, which keeps entries from earlier calls.
 */
package app.location;

import app.common.NamedPoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public final class WaypointList {

    public ArrayList<Waypoint2> waypoints = new ArrayList<>();

    public final void loadWaypoints(InputStream inputStream) throws IOException {
        Document doc = Jsoup.parse(inputStream, "UTF-8", "", Parser.xmlParser());
        Elements wpPoints = doc.select("wpt");
        ArrayList<NamedPoint> absPoints = new ArrayList<>();
        for(Element wpPoint : wpPoints){
            // Each wpt needs numeric lat and lon attributes and a name child, or this throws;
            // points are gathered before any are appended, so a failed call adds nothing.
            double lat = Double.parseDouble(wpPoint.attr("lat"));
            double lon = Double.parseDouble(wpPoint.attr("lon"));
            String name = wpPoint.children().select("name").first().text();
            absPoints.add(new NamedPoint(lat,lon,name));
        }
        for(NamedPoint point : absPoints){
            waypoints.add(new Waypoint2(point));
        }
    }
}
