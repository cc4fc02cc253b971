/*
 * Keeps the session's POI registry in step with the POIs near each new location and publishes what
 * changed. onLocationChanged saves the location and builds the nearby set. It then removes
 * registry POIs that are no longer nearby, adds new ones, and publishes a PendingResult holding a
 * fresh query plus the added and removed lists. Subclasses call it first, so lastLocation is set
 * before their own checks run. setListener makes another listener the session's active tracker,
 * which is how the navigators pass control to each other.
 */
package nav.route;

import android.location.Location;

import app.imageloader.BitmapDecoder;
import app.player.NavigationManager;
import app.player.PoiLocator;
import app.player.PoiRegistry;
import app.poi.GeoPoint2;
import app.poi.PoiItem;
import events2.PendingResult;
import events2.RouteModeResult;
import geo.shape.Circle;
import geo.shape.Region2;
import spatial.KdNode;
import tracking.LocationTrackerBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class NavigationTracker extends LocationTrackerBase implements NavigationListener {
    public Location lastLocation;
    public NavigationManager session;

    public NavigationTracker(NavigationManager navigationManager) {
        this.session = navigationManager;
    }

    @Override // nav.route.NavigationListener
    public RouteModeResult.RouteMode getMode() {
        return RouteModeResult.RouteMode.route;
    }

    @Override // nav.route.NavigationListener
    public void onLocationChanged(Location location) {
        List arrayList;
        location.toString();
        this.lastLocation = location;
        ArrayList<PoiItem> arrayList2 = new ArrayList<>();
        ArrayList<PoiItem> arrayList3 = new ArrayList<>();
        NavigationManager session = getSession();
        List<PoiItem> a2 = session.poiRegistry.createQuery().getPois();
        PoiLocator locator = session.nearbyLocator;
        Location current = this.lastLocation;
        double searchRadius = session.nearbyDistance;
        double areaRadius = session.nearbyDistanceMax;
        // When the area radius is not positive, the nearby set is the locator's result within
        // nearbyDistance; otherwise it is built from the POIs' area shapes.
        if (areaRadius <= 0.0d) {
            arrayList = locator.findNearby(current, searchRadius);
        } else {
            BitmapDecoder.toDebugString(locator.findNearby(current, searchRadius));
            KdNode<PoiItem> kdNode = locator.spatialIndex;
            if (kdNode == null) {
                arrayList = null;
            } else {
                // The circle takes longitude as x and latitude as y, which matches how Circle
                // reads its center, and uses areaRadius as the radius.
                List<PoiItem> b2 = kdNode.findWithinRadius(new Circle(Double.valueOf(current.getLongitude()), Double.valueOf(current.getLatitude()), Double.valueOf(areaRadius)));
                ArrayList arrayList4 = new ArrayList();
                Iterator it = ((ArrayList) b2).iterator();
                while (it.hasNext()) {
                    PoiItem poiItem = (PoiItem) it.next();
                    List<Region2> list = poiItem.areaShapes;
                    // Only POIs that have at least one area shape remain candidates.
                    if (list != null && !list.isEmpty()) {
                        arrayList4.add(poiItem);
                    } else {
                        poiItem.toString();
                    }
                }
                GeoPoint2 geoPoint2 = new GeoPoint2(current);
                // A POI is kept once any of its shapes contains the location; the set check means
                // a POI returned twice by the index is tested and kept only once.
                HashSet hashSet = new HashSet();
                Iterator it2 = arrayList4.iterator();
                while (it2.hasNext()) {
                    PoiItem poiItem2 = (PoiItem) it2.next();
                    poiItem2.toString();
                    current.toString();
                    if (!hashSet.contains(poiItem2)) {
                        List<Region2> list2 = poiItem2.areaShapes;
                        if (list2 != null && !list2.isEmpty()) {
                            Iterator<Region2> it3 = list2.iterator();
                            while (true) {
                                if (!it3.hasNext()) {
                                    break;
                                }
                                if (it3.next().contains(geoPoint2)) {
                                    hashSet.add(poiItem2);
                                    break;
                                }
                            }
                        }
                    }
                }
                hashSet.size();
                arrayList = new ArrayList(hashSet);
            }
        }
        BitmapDecoder.toDebugString(a2);
        BitmapDecoder.toDebugString(arrayList);
        // The registry's list must be an ArrayList for this cast to succeed.
        ArrayList arrayList5 = (ArrayList) a2;
        Iterator it4 = arrayList5.iterator();
        // If the registry holds A and B and the nearby set is B and C, A is removed and C is
        // added. Membership uses list contains, so it relies on PoiItem equality.
        while (it4.hasNext()) {
            PoiItem poiItem3 = (PoiItem) it4.next();
            if (!arrayList.contains(poiItem3)) {
                arrayList3.add(poiItem3);
            }
        }
        PoiRegistry poiRegistry = session.poiRegistry;
        // Removals and insertions each run while holding the registry's lock.
        synchronized (poiRegistry) {
            Iterator<PoiItem> it5 = arrayList3.iterator();
            while (it5.hasNext()) {
                poiRegistry.removePoi(it5.next());
            }
        }
        Iterator it6 = arrayList.iterator();
        while (it6.hasNext()) {
            PoiItem poiItem4 = (PoiItem) it6.next();
            if (!arrayList5.contains(poiItem4)) {
                PoiRegistry poiRegistry2 = session.poiRegistry;
                synchronized (poiRegistry2) {
                    // New POIs are written to both poisById and poiList, so the two stay in step.
                    poiRegistry2.poisById.put(poiItem4.getId(), poiItem4);
                    poiRegistry2.poiList.add(poiItem4);
                }
                arrayList2.add(poiItem4);
            }
        }
        // The query is created after the changes, so it reflects the updated registry.
        publish(new PendingResult(getSession().poiRegistry.createQuery(), arrayList2, arrayList3));
    }

    public final void setListener(NavigationListener navigationListener) {
        // A null listener throws before the session is changed.
        Objects.requireNonNull(navigationListener);
        getSession().activeTracker = navigationListener;
    }

    public NavigationManager getSession() {
        return this.session;
    }
}
