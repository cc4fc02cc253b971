/*
 * Pairs a route document with its integer index in one mutable holder.
 */
package app.poi;

import com.cyrotia.audioguide.json.RouteDocWrapper;

final public class RouteHolder {
    public RouteDocWrapper routeDoc;
    public int routeIndex;
}
