/*
 * Wraps a Poi model as a map coordinate at the POI's location and as a labelled image, and exposes
 * the POI's text, media and photo data. The Poi's photo file names become PhotoUrls under a
 * "poi/1/<id>/" prefix on first request. They are cached in mainPhotos and photoSets, and the
 * build holds a lock on the poi object. When the item is built from a Poi or another PoiItem, the
 * area geometry is converted to Circle and Polygon shapes at construction. Equality and the hash
 * code depend only on the wrapped poi.
 */
package app.poi;

import android.text.Html;

import com.cyrotia.audioguide.data.favorites.FavoritePoi;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.model.AudioFile;
import com.cyrotia.mtg.model.misc.NamedList;
import com.cyrotia.model.VideoFile;
import com.cyrotia.mtg.model.misc.PoiViewType;
import com.cyrotia.mtg.model.misc.QRCodeData;
import com.cyrotia.mtg.model.mobile.ILabelledImage;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.contact.Contact;
import com.cyrotia.mtg.model.mobile.geometry.CircleArea;
import com.cyrotia.mtg.model.mobile.geometry.IArea;
import com.cyrotia.mtg.model.mobile.geometry.PolygonArea;

import geo.shape.Circle;
import geo.shape.Coordinate;
import geo.shape.Polygon;

import java.util.ArrayList;
import java.util.List;

public final class PoiItem extends GeoPoint2 implements ILabelledImage {
    /**
     * The copy constructor shares this object rather than copying it. It is also the lock that
     * guards the lazy photo caches.
     */
    public Poi poi;
    public boolean dirty;
    /**
     * Returned by getCategory when neither the no-money rule nor the web rule applies.
     */
    public int defaultType = 0;
    /**
     * Built lazily by getMainPhotoSet. It is null until then, and it stays null when the poi has
     * no main photos.
     */
    public PhotoUrls mainPhotos;
    public ArrayList photoSets;

    /**
     * Circle and Polygon shapes built by convertAreas. The field is null when the poi had no area
     * list, or when the item came from a node document or a favorite.
     */
    public ArrayList areaShapes;
    /** Set while the map shows this POI without its own marker (it is drawn as part of a route). */
    public boolean markerHidden;

    /**
     * A null list leaves areaShapes null, while an empty list gives an empty list. Area types
     * other than CircleArea and PolygonArea are dropped. The result replaces any earlier shapes.
     */
    public final void convertAreas(List<IArea> areas) {
        ArrayList areaShapes = null;
        if (areas != null) {
            areaShapes = new ArrayList<>();
            for (IArea area : areas) {
                Object shape = null;
                if (area instanceof CircleArea) {
                    CircleArea ca = (CircleArea) area;
                    Double radius = ca.getRadius();
                    // non-positive radius falls back to 30
                    if (radius <= 0.0) {
                        radius = 30.0;
                    }
                    shape = new Circle(new GeoPoint2(ca.getCenter()), radius);
                } else if (area instanceof PolygonArea) {
                    PolygonArea pa = (PolygonArea) area;
                    LatLng[] points = pa.getPoints();
                    // Each polygon vertex becomes a GeoPoint2 that keeps the vertex's own LatLng.
                    ArrayList<Coordinate> localPoints = new ArrayList<Coordinate>();
                    for (int i = 0; i < points.length; i++) {
                        localPoints.add(new GeoPoint2(points[i]));
                    }
                    shape = new Polygon(localPoints.toArray(new GeoPoint2[1]));
                }
                if (shape != null) {
                    areaShapes.add(shape);
                }
            }
        }
        this.areaShapes = areaShapes;
    }

    public PoiItem(Poi poi) {
        super(poi.getLocation());
        this.poi = poi;

        convertAreas(poi.getAreas());
    }

    /**
     * Only the poi is carried over. Cached photos, flags and defaultType start fresh; areas are
     * rebuilt from the poi and photos are rebuilt on demand.
     */
    public PoiItem(PoiItem poiItem) {
        super(poiItem.poi.getLocation()); // the poi location
        this.poi = poiItem.poi; // the poi data
        convertAreas(poiItem.poi.getAreas());
    }

    /**
     * Builds a fresh Poi of view type node from the document fields. Areas are not converted, so
     * areaShapes stays null.
     */
    public PoiItem(NodeDocWrapper database) {
        super(new LatLng(database.getLat(), database.getLng()));
        poi = new Poi();
        poi.setId(database.getId());
        poi.setLocation(new LatLng(database.getLat(), database.getLng()));
        poi.setTitle(database.getName());
        poi.setBody(database.getDescription());
        poi.setViewType(PoiViewType.node);

        poi.setPhotos(database.getImages());
        poi.setMainPhotos(database.getMainImages());
    }

    public PoiItem(FavoritePoi favoritePoi) {
        super(new LatLng(favoritePoi.lat, favoritePoi.lng));
        poi = new Poi();
        poi.setId(favoritePoi.id);
        poi.setLocation(new LatLng(favoritePoi.lat, favoritePoi.lng));
        poi.setTitle(favoritePoi.name);
        poi.setBody(favoritePoi.description);
        poi.setViewType(PoiViewType.standard);
        ArrayList<String[]> photoList = new ArrayList<>();
        // The same one-entry array serves both as a photo set and as the main photos. For a
        // favorite with id 7, getMainPhotoSet therefore derives
        // "poi/1/7/default_fav_poi_image-mobile.jpg" plus the matching -thumb and -tablet URLs.
        String[] defaultImage = new String[]{"default_fav_poi_image-mobile.jpg"};
        photoList.add(defaultImage);
        poi.setPhotos(photoList); // setting default image
        poi.setMainPhotos(defaultImage);
    }

    /**
     * Returns "" for null. Otherwise it scans back from the end to the last non-whitespace
     * character: for "ab \n" it stops at index 1 and returns "ab". An all-whitespace input yields
     * an empty sequence.
     */
    public static CharSequence trimTrailing(CharSequence cs) {
        if (cs == null) {
            return "";
        }
        int i;

        // find the last non-whitespace character
        for (i = cs.length(); --i >= 0; ) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                break;
            }
        }
        return cs.subSequence(0, i + 1);

    }

    /**
     * Prefers the main set's mobile URL, then the first photo set's mobile URL, and otherwise
     * returns null.
     */
    public String getImageUrl() {
        String url = null;
        PhotoUrls set = getMainPhotoSet();
        if (set != null) {
            url = set.mobileUrl;
        } else {
            List<String> mobileUrls = getMobileUrls(); // get all the mobile urls for this poi
            if (mobileUrls.isEmpty() == false) {
                url = mobileUrls.get(0); // get the first
            }
        }
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PoiItem other = (PoiItem) obj;
        if (poi == null) {
            if (other.poi != null) {
                return false;
            }
        } else if (!poi.equals(other.poi)) {
            return false;
        }
        return true;
    }

    /**
     * The no-money check runs first, so a web POI that is also no-money gets 5, not 7.
     */
    public int getCategory() {
        if (poi.isNomoney()) {
            return 5;
        }
        if (PoiViewType.web.equals(poi.getViewType())) {
            return 7;
        }
        return defaultType;
    }

    public String toString() {
        return getId() + " " + latLng + " " + getTitle();
    }

    public String getId() {
        return poi.getId();
    }

    /**
     * Fills the cache first. If the poi has no main photos, mainPhotos is still null at this point
     * and the dereference throws.
     */
    public String getImg() {
        if (mainPhotos == null) {
            getMainPhotoSet();
        }
        return mainPhotos.mobileUrl;
    }

    public String getName() {
        return getTitle();
    }

    public String getBody() {
        return poi.getBody();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((poi == null) ? 0 : poi.hashCode());
        return result;
    }

    public void setId(String id) {
    }

    public void setImg(String img) {
    }

    public void setName(String name) {
    }

    public String getBoard() {
        return poi.getBoard();
    }

    public Contact getContact() {
        return poi.getContact();
    }

    /**
     * Goes through getPhotoSets, so it triggers the lazy build; the order follows poi.getPhotos().
     */
    public List<String> getMobileUrls() {
        List<PhotoUrls> photoSets = getPhotoSets();
        ArrayList<String> urls = new ArrayList<>();
        for (PhotoUrls photoUrls : photoSets) {
            urls.add(photoUrls.mobileUrl);
        }
        return urls;
    }

    /**
     * The check is repeated under the poi's monitor so the set is assigned only once. Two entries
     * use the two-string PhotoUrls constructor, so tablet equals mobile. Three entries fill all
     * sizes. One entry, or four or more, derives the sizes from the first. For id "42" and
     * ["a-mobile.jpg", "a-thumb.jpg"], mobile and tablet are "poi/1/42/a-mobile.jpg" and thumb is
     * "poi/1/42/a-thumb.jpg". A null or empty array leaves the cache null, so the lookup repeats
     * on every call.
     */
    public PhotoUrls getMainPhotoSet() {
        if (mainPhotos == null) {
            synchronized (poi) {
                if (mainPhotos == null) {
                    PhotoUrls currSet = null;
                    String[] photos = poi.getMainPhotos();
                    if (photos != null && photos.length > 0) {
                        if (photos.length == 2) {
                            currSet = new PhotoUrls("poi/1/" + getId() + "/" + photos[0], "poi/1/" + getId() + "/" + photos[1]);
                        } else if (photos.length == 3) {
                            currSet = new PhotoUrls("poi/1/" + getId() + "/" + photos[0], "poi/1/" + getId() + "/" + photos[1], "poi/1/" + getId() + "/" + photos[2]);
                        } else {
                            currSet = new PhotoUrls("poi/1/" + getId() + "/" + photos[0]);
                        }
                    }
                    mainPhotos = currSet;
                }
            }
        }
        return mainPhotos;
    }

    public String getPartnerId() {
        return poi.getPartnerId();
    }

    /**
     * Applies the same per-entry rules as getMainPhotoSet to each array in poi.getPhotos(), which
     * must be non-null; null or empty arrays are skipped. The list is cached even when empty and
     * is not rebuilt once assigned.
     */
    public List<PhotoUrls> getPhotoSets() {
        if (photoSets == null) {
            synchronized (poi) {
                if (photoSets == null) {
                    ArrayList currSets = new ArrayList<>();
                    List<String[]> allPhotos = poi.getPhotos();
                    for (String[] photos : allPhotos) {
                        PhotoUrls currSet = null;
                        if (photos != null && photos.length > 0) {
                            if (photos.length == 2) {
                                currSet = new PhotoUrls("poi/1/" + getId() + "/" + photos[0], "poi/1/" + getId() + "/" + photos[1]);
                            } else if (photos.length == 3) {
                                currSet = new PhotoUrls("poi/1/" + getId() + "/" + photos[0], "poi/1/" + getId() + "/" + photos[1], "poi/1/" + getId() + "/" + photos[2]);
                            } else {
                                currSet = new PhotoUrls("poi/1/" + getId() + "/" + photos[0]);
                            }
                        }
                        if (currSet != null) {
                            currSets.add(currSet);
                        }
                    }
                    photoSets = currSets;
                }
            }
        }
        return photoSets;
    }

    /**
     * Renders the HTML body to styled text with Html.fromHtml and strips trailing whitespace. A
     * null body gives "".
     */
    public CharSequence getBodyText() {
        String body = getBody();
        if (body != null) {
            CharSequence spannedBody = Html.fromHtml(body);
            spannedBody = trimTrailing(spannedBody);
            return spannedBody;
        } else {
            return "";
        }
    }

    public PoiViewType getViewType() {
        return poi.getViewType();
    }

    public QRCodeData getQrCodeData() {
        return poi.getQrCodeData();
    }

    /** The text documents attached to the POI. */
    public List<NamedList> getTextFiles() {
        return poi.getAttachments();
    }

    public List<AudioFile> getAudioFiles() {
        return poi.getAudioFiles();
    }

    public String getSubDestinationNodeId() {
        return poi.getSubDestinationNodeId();
    }

    public String getTitle() {
        return poi.getTitle();
    }

    public List<VideoFile> getVideoFiles() {
        return poi.getVideoFiles();
    }

    public boolean isAutoPlay() {
        return poi.isAutoPlay();
    }

    public boolean isShowOnMap() {
        return poi.isShowOnMap();
    }

    public boolean isUserDefined() {
        return poi.isUserDefined();
    }

}
