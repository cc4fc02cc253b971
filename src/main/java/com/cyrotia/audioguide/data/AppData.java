/*
 * Keeps one process-wide instance, reached through getInstance, that the screens read and write as
 * shared session state. Content lookups go through the loaded AppDataContainer, its DestinationDAO
 * and HotelInfo, and answer null or an empty list while nothing is loaded. User journal points
 * come from UserDb. Image and media calls pass the name, target view and screen size to
 * ResourceProvider, and small LRU caches are kept alongside. Two kinds of background work write
 * back into the instance: a main-thread Handler that refills the container every fifteen minutes
 * on worker threads, and per-id Timers that poll DMDownloadManager into percentage maps until a
 * download completes or isInterruptLoading asks it to stop.
 */
package com.cyrotia.audioguide.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.data.couch.data.Event;
import com.cyrotia.audioguide.data.download.DMDownloadManager;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.data.map.TrackingMode;
import com.cyrotia.audioguide.data.places.CitiesContainer;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.data.transport.Itinerary;
import com.cyrotia.audioguide.data.transport.Leg;
import com.cyrotia.audioguide.data.transport.Plan;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.ui.activities.FastMapEventListener;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;
import com.cyrotia.mtg.model.hotel.HotelInfo;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.misc.AdsNodeTagIndex;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Meteo;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.Route;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.callbacks.MarkerFilter;
import app.hotels.filter.FilterItem;
import app.poi.ImagePair;
import app.poi.LabelledItem;
import app.poi.PhotoUrls;
import app.poi.PoiItem;
import app.poi.RouteEntry;
import app.settings.AppPreferences;
import app.state.AppState;
import app.ui.support.BooleanHolder;
import app.ui.support.CityInfo;
import app.ui.support.Country;
import app.ui.support.RoutePath;

/**
 * The content of the current destination (city) and hotel as loaded from the downloaded content
 * (held in an AppDataContainer), the destinations list, and the session state the screens share:
 * filters, the map's route and transport planning, selections, download timers and caches.
 */
public class AppData {

    /**
     * Chooses which URL of a PhotoUrls set getImages loads. Its ordinal also indexes the arrays
     * getImages returns, so adding a constant lengthens every one of those arrays.
     */
    public enum ImageFilter {
        MOBILE, TABLET
    }

    /**
     * Lifecycle of synchronizedAppDataUpdate. RUNNING lasts while a refill is in progress and
     * blocks a second one; DONE or ERROR follows when it ends. The status starts at IDLE and
     * nothing in this class sets it back to IDLE.
     */
    public enum ContainerUpdateStatus {
        IDLE, RUNNING, DONE, ERROR
    }

    /** Held while the destinations cache file is written or read. */
    public static final Object CITIES_MONITOR = new Object();

    /** Set once the sights of the loaded destination are cached for the map. */
    public static volatile boolean cachingFinished = false;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile AppData instance;

    /** Media URLs the backend answered 404 for; they are not asked for again in this session. */
    private static final Set<String> NOT_FOUND_ON_SERVER = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Fifteen minutes (15 × 60 × 1000 = 900000 ms) between two content refills. It is also the
     * delay before the first refill.
     */
    private static final long APP_DATA_UPDATE_INTERVAL_MS = 15 * 60 * 1000L;
    /**
     * Period of the download polling timers; their first poll runs at once.
     */
    private static final long DOWNLOAD_CHECK_INTERVAL_MS = 2000L;

    /**
     * Double-checked locking. The unlocked test keeps the common path free of a lock. The second
     * test, inside the lock, stops two threads that both saw null from creating two instances.
     */
    public static AppData getInstance() {
        if (instance == null) {
            synchronized (AppData.class) {
                if (instance == null) {
                    instance = new AppData();
                }
            }
        }
        return instance;
    }

    // content
    private AppDataContainer container;
    /**
     * Never null: it starts empty, and setCitiesInfo always stores a fresh list.
     */
    private List<City> citiesInfo = new ArrayList<>();
    /**
     * Set by synchronizedAppDataUpdate after a successful refill; it stays true until
     * setWasContainerUpdated(false) is called.
     */
    private boolean wasContainerUpdated;
    /**
     * Volatile because worker threads write it outside the lock while screens read it through
     * getContainerUpdateStatus.
     */
    private volatile ContainerUpdateStatus containerUpdateStatus = ContainerUpdateStatus.IDLE;

    // downloads
    public final Map<String, Boolean> isInterruptLoading = new ConcurrentHashMap<>();
    private final Map<String, Timer> checkDlsTimer2 = new ConcurrentHashMap<>();
    /**
     * Running hotel polling timer, by hotel id. An entry exists from the start of polling until
     * the task finishes, and while it is there startTimerForHotel refuses to start a duplicate.
     */
    private final Map<String, Timer> checkDlsTimerForHotel2 = new ConcurrentHashMap<>();
    /**
     * Same rule as the hotel map, for the city content and map downloads started by
     * startTimerForCityMap.
     */
    private final Map<String, Timer> checkDlsTimerForMap2 = new ConcurrentHashMap<>();
    /**
     * Last polled percentage for each destination. An entry here also lets
     * resumeCurrentCityDownloadIfLoading2 restart that destination's download.
     */
    private final Map<String, Integer> citiesTotalPercents = new ConcurrentHashMap<>();
    /**
     * Last percentage polled by the hotel timer, by hotel id.
     */
    private final Map<String, Integer> hotelsPercents = new ConcurrentHashMap<>();
    /**
     * Progress counter per PDF file name; getLoadedPdfProgress creates a counter at zero on first
     * request.
     */
    private final Map<String, AtomicInteger> loadedPdfProgress = new ConcurrentHashMap<>();

    // periodic refresh of the loaded content
    private Handler appDataUpdateHandler;
    /**
     * The self-reposting task of the current refresh cycle, kept so that stopAppDataUpdate can
     * remove it from the handler.
     */
    private Runnable appDataUpdateRunnable;
    /**
     * True while a refresh cycle is scheduled. The task checks it on every run, so clearing it
     * ends the cycle even for a run that has already been taken off the queue.
     */
    private volatile boolean appDataUpdate;
    /**
     * Starts true; stopChatDataUpdate clears it, and nothing here sets it back.
     */
    private volatile boolean chatDataUpdate = true;
    public volatile long lastChatGetCallTime;
    private long timeOfLastCall;
    private long timeOfLastCycle;
    private long timeOfLastCheckOfDbTimestamp;
    /**
     * Never null: it starts at 0, and the setter takes a primitive that is boxed on assignment.
     */
    private Long servicesLoaded = 0L;

    // filters
    private HashMap<String, FilterWrapper> mapOfNodeFilters = new HashMap<>();
    /**
     * clearFilter replaces this list rather than clearing it, so a list a screen still holds keeps
     * its old items.
     */
    private ArrayList<FilterItem> mapFilter = new ArrayList<>();
    /**
     * Null until a screen sets it, and null again after clearFilter.
     */
    private ArrayList<FilterItem> listOfAllPossibleFilterMenuItems;
    /**
     * An empty string rather than null, both at start and after clearFilter.
     */
    private String mapSearchWordFilter = "";
    private String mapPOIFiltered;
    /**
     * Null until a screen sets it; clearFilter drops it.
     */
    private Map<Integer, Integer> sortedDistanceMap;
    /**
     * Starts as "grid". clearFilter leaves it alone, so the chosen presentation survives a change
     * of destination.
     */
    private String filterViewPresentation = "grid";
    private boolean clearSearch;
    /**
     * Insertion-ordered, so tags come back in the order they were chosen. clearFilter empties it
     * in place, so a reference taken from getSelectedTags stays valid and sees the empty set.
     */
    private final Set<PoiTagIndex> selectedTags = new LinkedHashSet<>();
    private final Map<String, Set<PoiTagIndex>> subTagIndexMap = new HashMap<>();
    /**
     * Copied lazily from the container by getFilterPoiCache and kept until clearFilter sets it to
     * null.
     */
    private PoiTagIndex filterPoiCache;
    private AdsNodeTagIndex filterAdsCache;
    private final Set<String> loadedNodesAsAsync = new HashSet<>();
    private String currentSearchDbPath;
    private String partnersHistorySearchWord = "";

    // map, routes and transport
    private final Map<String, MarkerMapData> displayMarkerMapData = new LinkedHashMap<>();
    /**
     * Like the marker map above, insertion-ordered by display key, so iteration follows the order
     * entries were added. removeDisplayRouteMapData deletes entries by key.
     */
    private final Map<String, RouteMapData> displayRouteMapData = new LinkedHashMap<>();
    /**
     * Maps each route id to its 1-based position in the destination's route list.
     * setRoutesStringIdsToIntegers rebuilds it, and getRoute does too when an id is missing.
     */
    private Map<String, Integer> routesStringIdsToIntegers = new HashMap<>();
    private MarkerFilter positionSelector;
    private Marker calculatedRouteEndMarker;
    private RoutePath calculatedRoutePath;
    private RoutePath routeCalculationArea;
    private Marker startPoint;
    private Marker endPoint;
    private Marker selectedMarker;
    private boolean settingRoute;
    private boolean favoritesMode;
    /**
     * 1-based position in getRoutes. 0 (the start value), or any number outside 1..n, means no
     * route is selected.
     */
    private int selectedRouteId;
    private String selectedPoiId;
    private PoiItem distancePoi;
    /**
     * Fallback origin for distances; setLastUserLocation overwrites it with every non-null fix.
     */
    private LatLng distanceLocation;
    /**
     * When set, getDistanceLocation measures from distancePoi instead of the user's position.
     */
    private boolean calcFromDistancePoi;
    private LatLng lastUserLocation;
    private float savedBearing;
    private TrackingMode userLocationTrackingMode;
    private boolean forceOnlineMap;
    private UserRoute editedUserRoute;
    private Point editedRoutePoint;
    private PoiItem editedUserPoi;
    private final List<Marker> transportMarkers = new ArrayList<>();
    private final List<RoutePath> transportPaths = new ArrayList<>();
    private LatLng transportStartPoint;
    private LatLng transportEndPoint;
    private Marker transportStartMarker;
    private Marker transportEndMarker;
    /**
     * 0 means depart now; getTransportStartTime substitutes the current clock for it.
     */
    private long transportStartTime;
    private long transportStartTimeUTC;
    /**
     * Starts at DEFAULT_TRANSPORT_FLAGS, and resetTransportFlags returns it to that value.
     */
    private int transportFlags = DEFAULT_TRANSPORT_FLAGS;
    private static final int DEFAULT_TRANSPORT_FLAGS = 0x3ff;
    /**
     * -1 until a transport menu type is set.
     */
    private int transportMenuType = -1;
    private boolean settingTransport;
    private boolean transportDetailsOpen;
    private boolean transportRouteOpen;
    private Plan transportPlan;
    private Itinerary currentItinerary;
    private Leg currentLeg;
    private FastMapEventListener cachingFinishedListener;

    // navigation state
    private String currentSubdestinationId;
    private String previousSubdestinationId;
    private String poiIdFromLink;
    private String nodeIdFromLink;
    private PoiItem favoritePoiFromLink;
    private CityInfo returnToCityInfo;
    private String lastOpenedService;
    private String currentSpeType;
    private boolean splashForMainPage;
    private boolean skipAskingAfterScan;
    private boolean registerMode;
    private boolean askedForVitalPermissions;
    private boolean showPlay;
    private boolean isJournalPlaybackMode;
    private boolean userPushPullViaRestRunning;
    private boolean generalTrackersRefreshing;
    private Comment justMadeComment;
    private final Map<String, Event> poiTodayEvents = new HashMap<>();
    private final Set<String> userPOIsMinusTemporal = new HashSet<>();
    private final List<PoiItem> userPOIsPlusTemporal = new ArrayList<>();
    private String selectedCurrencyFrom;
    private String selectedCurrencyTo;
    private String randomToken;
    /**
     * The getters below read null as the empty string, so callers can compare these names with
     * equals without a null check.
     */
    private String lastThreadName;
    private String lastThreadName1;
    private String lastChatName;

    // beacons
    private HashSet<String> previousBeaconIds = new HashSet<>();
    private boolean beaconsChildActive;
    private boolean beaconsGridActivityRunning;
    private boolean singleBeaconActivityRunning;
    private boolean beaconMaintenanceEnabled;

    // caches
    private final LruCache<String, Bitmap> imageCache = new LruCache<>(64);
    /**
     * With LruCache's default sizing every entry counts as one. imageCache above therefore keeps
     * at most 64 bitmaps, and this cache and photoCache at most 256 drawables each, evicting the
     * least recently used entry first.
     */
    private final LruCache<String, Drawable> iconCache = new LruCache<>(256);
    /**
     * Keyed by POI id rather than by image name; filled by cacheSights and putPhotoToCache.
     */
    private final LruCache<String, Drawable> photoCache = new LruCache<>(256);

    /**
     * One SecureRandom, reused by every getRandomString call.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private AppData() {
    }

    // ---------------------------------------------------------------- static helpers

    /** Drawable shown while an image is still loading. */
    public static Drawable getSpinner() {
        // A new drawable on every call, so a caller that changes its bounds or alpha does not
        // affect other users.
        return new ColorDrawable(0x33000000);
    }

    /** Resets the filters of the session (a new destination is being loaded). */
    public static void clearFilter() {
        // Works on the singleton. Plain fields are replaced or set to null, while the final
        // collections are cleared in place. The view presentation, the clearSearch flag, the
        // search database path and the map's selection state are left untouched.
        AppData data = getInstance();
        data.mapOfNodeFilters = new HashMap<>();
        data.mapFilter = new ArrayList<>();
        data.listOfAllPossibleFilterMenuItems = null;
        data.mapSearchWordFilter = "";
        data.mapPOIFiltered = null;
        data.sortedDistanceMap = null;
        data.selectedTags.clear();
        data.subTagIndexMap.clear();
        data.filterPoiCache = null;
        data.filterAdsCache = null;
        data.loadedNodesAsAsync.clear();
    }

    /** Web pages open in the app's own browser; other schemes (tel:, mailto:, geo: ...) do not. */
    public static boolean useEmbededBrowser(String url) {
        if (url == null) {
            return false;
        }
        // Trimmed and lower-cased first, so a scheme written in capitals or after spaces still
        // matches. Any scheme other than http or https answers false.
        String u = url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * Looks up a process-wide synchronized set. Entries are never removed here, so a URL once
     * reported stays marked until the process restarts.
     */
    public static boolean isNotFoundOnServer(String url) {
        return url != null && NOT_FOUND_ON_SERVER.contains(url);
    }

    /**
     * Null is ignored; isNotFoundOnServer answers false for null anyway.
     */
    public static void reportUrlNotFoundOnServer(String url) {
        if (url != null) {
            NOT_FOUND_ON_SERVER.add(url);
        }
    }

    /** True when the content of the hotel (or city) with this id is stored on the device. */
    public static boolean isHotelAvaliableOffline(String id) {
        // A null id answers false without asking JsonRequestHelper.
        return id != null && JsonRequestHelper.isContentStored(id);
    }

    /** Resumes the download of the given destination when it was interrupted mid-way. */
    public static void resumeCurrentCityDownloadIfLoading2(String destinationId) {
        if (destinationId == null) {
            return;
        }
        AppData data = getInstance();
        // Resumes only when a percentage was recorded for this id and the download was not
        // interrupted on purpose. A missing flag counts as not interrupted, since
        // Boolean.TRUE.equals(null) is false. The whole content is requested with DOWNLOAD_ALL.
        if (data.citiesTotalPercents.containsKey(destinationId) && !Boolean.TRUE.equals(data.isInterruptLoading.get(destinationId))) {
            JsonRequestHelper.downloadCityBasesAndFiles(destinationId, JsonRequestHelper.DOWNLOAD_ALL);
        }
    }

    public void resumeCurrentCityDownloadIfLoading() {
        // Uses the destination id saved in the preferences; a null id makes the call do nothing.
        resumeCurrentCityDownloadIfLoading2(AppPreferences.instance.getDestinationId());
    }

    // ---------------------------------------------------------------- content

    public AppDataContainer getContainer() {
        return container;
    }

    /**
     * Replaces the whole content. Values derived from the old container, such as filterPoiCache
     * and filterAdsCache, are not refreshed here.
     */
    public void setContainer(AppDataContainer container) {
        this.container = container;
    }

    /**
     * Null while no container is loaded, as are the hotel and weather getters below.
     */
    public DestinationDAO getDestination() {
        return container != null ? container.destination : null;
    }

    public void setDestination(DestinationDAO destination) {
        // Does nothing when no container is loaded, so the destination is dropped rather than kept
        // for later.
        if (container != null) {
            container.destination = destination;
        }
    }

    public HotelInfo getHotelInfo() {
        return container != null ? container.hotelInfo : null;
    }

    public Meteo getMeteo() {
        return container != null ? container.meteo : null;
    }

    public boolean getWasContainerUpdated() {
        return wasContainerUpdated;
    }

    public void setWasContainerUpdated(boolean wasContainerUpdated) {
        this.wasContainerUpdated = wasContainerUpdated;
    }

    public ContainerUpdateStatus getContainerUpdateStatus() {
        return containerUpdateStatus;
    }

    public void setCitiesInfo(CitiesContainer cities) {
        // Copies the list, so later changes to the CitiesContainer's list do not show here. A null
        // container or a null list gives an empty list.
        citiesInfo = cities != null && cities.getList() != null ? new ArrayList<>(cities.getList()) : new ArrayList<City>();
    }

    public List<City> getCitiesInfo() {
        return citiesInfo;
    }

    public City getCityInfoById(String id) {
        if (id == null) {
            return null;
        }
        // Linear scan; when ids repeat, the first city in list order wins.
        for (City city : citiesInfo) {
            if (id.equals(city.getId())) {
                return city;
            }
        }
        return null;
    }

    /** A node of the hotel first, then of the destination. */
    public Node getNodeById(String id) {
        // Hotel nodes are tried first, so a hotel node hides a destination node with the same id.
        Node node = getPartnerNodeById(id);
        return node != null ? node : getDestinationNodeById(id);
    }

    public Node getPartnerNodeById(String id) {
        HotelInfo hotelInfo = getHotelInfo();
        // A null id, no hotel, or no node map each give null instead of throwing.
        if (id == null || hotelInfo == null || hotelInfo.getNodes() == null) {
            return null;
        }
        return hotelInfo.getNodes().get(id);
    }

    public Node getDestinationNodeById(String id) {
        DestinationDAO destination = getDestination();
        return id != null && destination != null ? destination.getNodeById(id) : null;
    }

    /** The first destination node whose stored document contains the given text. */
    public Node getDestinationNodeByLikeParameter(String text) {
        DestinationDAO destination = getDestination();
        return destination != null ? destination.getNodeByLikeParameter(text) : null;
    }

    /** True when the node belongs to the destination (city) content rather than the hotel's. */
    public boolean isCityNode(String id) {
        // Agrees with getNodeById: an id present in both contents counts as a hotel node, not a
        // city node.
        return getPartnerNodeById(id) == null && getDestinationNodeById(id) != null;
    }

    /** Id of the hotel node whose speType is "offers". */
    public String getOffersRootNodeId() {
        HotelInfo hotelInfo = getHotelInfo();
        if (hotelInfo == null || hotelInfo.getNodes() == null) {
            return null;
        }
        // String.valueOf turns a missing speType into "null", which never matches. With several
        // offers nodes, the first in the map's iteration order is returned.
        for (Node node : hotelInfo.getNodes().values()) {
            if (node.getParams() != null && "offers".equals(String.valueOf(node.getParams().get("speType")))) {
                return node.getId();
            }
        }
        return null;
    }

    public List<String> getAllNewsNodesIds() {
        List<String> ids = new ArrayList<>();
        HotelInfo hotelInfo = getHotelInfo();
        if (hotelInfo != null && hotelInfo.getNodes() != null) {
            // Unlike getOffersRootNodeId, this collects every match. The result is empty, never
            // null, when no hotel is loaded.
            for (Node node : hotelInfo.getNodes().values()) {
                if (node.getParams() != null && "news".equals(String.valueOf(node.getParams().get("speType")))) {
                    ids.add(node.getId());
                }
            }
        }
        return ids;
    }

    /** Ids of the news nodes the user has opened (kept in the preferences). */
    public Set<String> getLastReadNews() {
        // Copied so the caller can change the set without touching the instance the preferences
        // returned. A missing key gives an empty set.
        return new HashSet<>(AppPreferences.instance.prefs.getStringSet("readNewsIds", new HashSet<String>()));
    }

    public PoiItem getPoiById(String id) {
        if (id == null) {
            return null;
        }
        // The hotel is not stored as a POI. This pseudo id matches the id getHotelPoi gives the
        // point it builds, and a fresh PoiItem is made on every call.
        if ("hotel_location".equals(id)) {
            Poi hotelPoi = getHotelPoi();
            return hotelPoi != null ? new PoiItem(hotelPoi) : null;
        }
        // Lookup order is the hotel point, then destination POIs, then the user's temporary
        // points, then the user's stored comments; the first hit wins.
        PoiItem item = getDestinationPoiById(id);
        if (item != null) {
            return item;
        }
        for (PoiItem poi : userPOIsPlusTemporal) {
            if (id.equals(poi.getId())) {
                return poi;
            }
        }
        return UserDb.getCommentAsAGPoiById(id);
    }

    public PoiItem getAGPoiById(String id) {
        // Same lookup as getPoiById, hotel and user points included.
        return getPoiById(id);
    }

    public PoiItem getDestinationPoiById(String id) {
        DestinationDAO destination = getDestination();
        return id != null && destination != null ? destination.getPoiById(id) : null;
    }

    public String getDestinationPoiTitleById(String id) {
        PoiItem item = getDestinationPoiById(id);
        return item != null ? item.getName() : null;
    }

    /** The hotel as a map point, at the hotel's location. */
    public Poi getHotelPoi() {
        HotelInfo hotelInfo = getHotelInfo();
        if (hotelInfo == null || hotelInfo.getHotelLocation() == null) {
            return null;
        }
        // A new Poi on every call, carrying an empty, non-null photo list and the hotel's name and
        // location.
        Poi poi = new Poi();
        poi.setId("hotel_location");
        poi.setTitle(hotelInfo.getName());
        poi.setLocation(hotelInfo.getHotelLocation());
        poi.setPhotos(new ArrayList<String[]>());
        return poi;
    }

    public List<PoiItem> getDestAGPOIs() {
        DestinationDAO destination = getDestination();
        // Never null: an empty list when no destination is loaded.
        return destination != null ? destination.getAGPOIs() : new ArrayList<PoiItem>();
    }

    public List<PoiItem> getDestAGPOIsShrunk(List<String> ids) {
        List<PoiItem> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        // Keeps the order of the ids, repeats duplicates and drops ids with no destination POI.
        // Hotel and user points are not looked up.
        for (String id : ids) {
            PoiItem item = getDestinationPoiById(id);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /** The destination's POIs, with the user's own points added when withUserPois is set. */
    public List<PoiItem> getPOIs(boolean withUserPois) {
        // A new list on each call, so adding to it does not change the destination's POIs or
        // userPOIsPlusTemporal.
        List<PoiItem> result = new ArrayList<>(getDestAGPOIs());
        if (withUserPois) {
            result.addAll(userPOIsPlusTemporal);
        }
        return result;
    }

    public List<PoiItem> getPOIs(Collection<String> ids) {
        List<PoiItem> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        for (String id : ids) {
            // Unlike getDestAGPOIsShrunk, this goes through getPoiById, so hotel and user points
            // are found too.
            PoiItem item = getPoiById(id);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /** How many of the given POIs have the word in their name or text (all of them for no word). */
    public int howManyMatch(String word, Collection<String> poiIds) {
        if (poiIds == null) {
            return 0;
        }
        // A blank or null word counts every id, even ids with no POI behind them. Otherwise, ids
        // that resolve to nothing are not counted.
        if (word == null || word.trim().isEmpty()) {
            return poiIds.size();
        }
        // Case-insensitive substring test on name and body. For example, " Tower " becomes "tower"
        // and matches a name "Clock TOWER".
        String w = word.trim().toLowerCase();
        int count = 0;
        for (String id : poiIds) {
            PoiItem item = getPoiById(id);
            if (item != null && ((item.getName() != null && item.getName().toLowerCase().contains(w))
                    || (item.getBody() != null && item.getBody().toLowerCase().contains(w)))) {
                count++;
            }
        }
        return count;
    }

    public List<PoiItem> getUserDestinationsAGPois() {
        return UserDb.getAllUserAGPoiForCurrentDestination();
    }

    public List<PoiItem> getUserPOIByDate(long date, String destinationId) {
        return UserDb.getInstance(AGApplication.instance).getCommentAsAGPoiByDate(date, destinationId);
    }

    public List<PoiItem> getUserPOIByDateAndDeviceId(long date, String deviceId, String destinationId) {
        List<PoiItem> result = new ArrayList<>();
        // Reads the stored comments of one device and wraps each Poi as a PoiItem. A null answer
        // from UserDb gives an empty list.
        List<Poi> pois = UserDb.getInstance(AGApplication.instance).getCommentByDateAndDeviceFromLiteBase(date, deviceId, destinationId);
        if (pois != null) {
            for (Poi poi : pois) {
                result.add(new PoiItem(poi));
            }
        }
        return result;
    }

    /** The journal's first point of each year with entries. */
    public List<PoiItem> getUserYearsAGPois(String destinationId, boolean allDevices) {
        return firstPoiPerPeriod(destinationId, allDevices, null, null);
    }

    /** The journal's first point of each month of the year. */
    public List<PoiItem> getUserMonthsAGPois(String destinationId, Integer year, boolean allDevices) {
        return firstPoiPerPeriod(destinationId, allDevices, year, null);
    }

    /** The journal's first point of each day of the month. */
    public List<PoiItem> getUserDateAGPois(String destinationId, Integer year, Integer month, boolean allDevices) {
        return firstPoiPerPeriod(destinationId, allDevices, year, month);
    }

    private List<PoiItem> firstPoiPerPeriod(String destinationId, boolean allDevices, Integer year, Integer month) {
        UserDb db = UserDb.getInstance(AGApplication.instance);
        // With allDevices set, the dates of every device are read; the false argument is passed to
        // UserDb as it stands.
        List<Long> dates = allDevices ? db.getAllDatesForAllDevices(destinationId, false) : db.getAllDates(destinationId);
        List<PoiItem> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (dates == null) {
            return result;
        }
        // Calendar.getInstance uses the device's default time zone, so an entry near midnight
        // falls into the local day, month and year.
        Calendar calendar = Calendar.getInstance();
        for (Long date : dates) {
            calendar.setTimeInMillis(date);
            int y = calendar.get(Calendar.YEAR);
            // Calendar months count from 0, so 1 is added; the keys and the month parameter use 1
            // for January.
            int m = calendar.get(Calendar.MONTH) + 1;
            if (year != null && y != year) {
                continue;
            }
            if (month != null && m != month) {
                continue;
            }
            // The key grows with the level. No year gives "y", a year gives "y-m", and a year and
            // month give "y-m-d". For example, with a year and month 3 set, entries on days 5 and
            // 9 give keys y-3-5 and y-3-9, so each day is listed once.
            String key = year == null ? "" + y : month == null ? y + "-" + m : y + "-" + m + "-" + calendar.get(Calendar.DAY_OF_MONTH);
            // A key already seen means an earlier date covered this period, so only the first date
            // of each period, in UserDb's order, is used.
            if (!seen.add(key)) {
                continue;
            }
            List<PoiItem> pois = db.getCommentAsAGPoiByDate(date, destinationId);
            if (pois != null && !pois.isEmpty()) {
                // The first point of that date stands for the whole period.
                result.add(pois.get(0));
            }
        }
        return result;
    }

    public Set<String> getUserPOIsMinusTemporal() {
        // Returns the live set, not a copy; callers change it directly.
        return userPOIsMinusTemporal;
    }

    public List<PoiItem> getUserPOIsPlusTemporal() {
        return userPOIsPlusTemporal;
    }

    public Map<String, Event> getPoiTodayEvents() {
        return poiTodayEvents;
    }

    // ---------------------------------------------------------------- routes

    public List<LabelledItem> getRoutes() {
        // Numbers the routes 1..n in list order, the same numbering setRoutesStringIdsToIntegers
        // uses. A position from that map therefore indexes this list at position - 1.
        List<LabelledItem> items = new ArrayList<>();
        DestinationDAO destination = getDestination();
        if (destination != null && destination.getRoutes() != null) {
            int index = 1;
            for (Route route : destination.getRoutes()) {
                items.add(new RouteEntry(route, index++));
            }
        }
        return items;
    }

    public LabelledItem getRoute(String id) {
        if (id == null) {
            return null;
        }
        // On a miss, the map is rebuilt once from the current destination, so routes of a newly
        // loaded destination are found. An id that is still missing gives null.
        Integer index = routesStringIdsToIntegers.get(id);
        if (index == null) {
            setRoutesStringIdsToIntegers();
            index = routesStringIdsToIntegers.get(id);
        }
        List<LabelledItem> routes = getRoutes();
        // Position p maps to list index p - 1. With routes A, B and C, B's id gives 2, and the
        // entry at index 1 is returned.
        if (index != null && index > 0 && index <= routes.size()) {
            return routes.get(index - 1);
        }
        return null;
    }

    public LabelledItem getSelectedRoute() {
        List<LabelledItem> routes = getRoutes();
        // 0, or an id beyond the current number of routes (for instance after loading a
        // destination with fewer routes), gives null.
        if (selectedRouteId > 0 && selectedRouteId <= routes.size()) {
            return routes.get(selectedRouteId - 1);
        }
        return null;
    }

    public int getSelectedRouteId() {
        return selectedRouteId;
    }

    public void setSelectedRouteId(int selectedRouteId) {
        this.selectedRouteId = selectedRouteId;
    }

    public Map<String, Integer> getRoutesStringIdsToIntegers() {
        return routesStringIdsToIntegers;
    }

    /** Numbers the destination's routes 1..n in their order, keyed by route id. */
    public void setRoutesStringIdsToIntegers() {
        // Built in a new map and swapped in whole. A route id that appears twice keeps the later
        // number, since put overwrites.
        Map<String, Integer> ids = new HashMap<>();
        DestinationDAO destination = getDestination();
        if (destination != null && destination.getRoutes() != null) {
            int index = 1;
            for (Route route : destination.getRoutes()) {
                ids.put(route.getId(), index++);
            }
        }
        routesStringIdsToIntegers = ids;
    }

    public Map<String, MarkerMapData> getDisplayMarkerMapData() {
        return displayMarkerMapData;
    }

    public Map<String, RouteMapData> getDisplayRouteMapData() {
        return displayRouteMapData;
    }

    public void removeDisplayMarkerMapData(List<String> keys) {
        // Keys that are not present are ignored.
        for (String key : keys) {
            displayMarkerMapData.remove(key);
        }
    }

    public void removeDisplayRouteMapData(List<String> keys) {
        for (String key : keys) {
            displayRouteMapData.remove(key);
        }
    }

    // ---------------------------------------------------------------- images

    private static int screenWidth() {
        // Read from the application's resources on each call rather than stored.
        DisplayMetrics metrics = AGApplication.instance.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    private static int screenHeight() {
        DisplayMetrics metrics = AGApplication.instance.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public Drawable getImageByName(String name) {
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name);
    }

    public Drawable getImageByName(String name, ImageView imageView) {
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name, imageView, screenWidth(), screenHeight());
    }

    public Drawable getImageByName(String name, ImageView imageView, Map<String, Drawable> cache) {
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name, imageView, screenWidth(), screenHeight(), cache);
    }

    public Drawable getImageByName(String name, ImageView imageView, Activity activity, Drawable placeholder, boolean isFullParent) {
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name, imageView, activity, placeholder, isFullParent);
    }

    public Drawable getImageByNameFromREST(String name) {
        // Passes no target view; the trailing true goes to ResourceProvider as it stands.
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name, (ImageView) null, screenWidth(), screenHeight(), true);
    }

    public Drawable getBackgroundImageByName(String name, LinearLayout view, ImageView imageView, boolean isFullParent,
                                             boolean networkOnly, boolean compressImage) {
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name, view, imageView, screenWidth(), screenHeight(),
                isFullParent, networkOnly, compressImage);
    }

    public Drawable getBackgroundImageByName(String name, LinearLayout view, ImageView imageView, boolean isFullParent,
                                             boolean hidePlaceHolder, boolean networkOnly, boolean compressImage) {
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name, view, imageView, screenWidth(), screenHeight(),
                isFullParent, hidePlaceHolder, networkOnly, compressImage);
    }

    public Drawable getBackgroundImageByName(String name, LinearLayout view, ImageView imageView, boolean isFullParent,
                                             boolean hidePlaceHolder, boolean networkOnly, boolean compressImage, BooleanHolder holder) {
        // A network-only request takes the second loading path, with its networkOnly argument
        // fixed to true. compressImage is passed only on the other path.
        if (networkOnly) {
            return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia2(name, view, imageView, screenWidth(), screenHeight(),
                    isFullParent, hidePlaceHolder, true, holder);
        }
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name, view, imageView, screenWidth(), screenHeight(),
                isFullParent, hidePlaceHolder, compressImage, holder);
    }

    public Drawable getBackgroundImageByName(String name, LinearLayout view, ImageView imageView, boolean isFullParent,
                                             boolean networkOnly, boolean compressImage, ChooseDestinationMapView mapView,
                                             City city, Country country) {
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(name, view, imageView, screenWidth(), screenHeight(),
                isFullParent, networkOnly, compressImage, mapView, city, country);
    }

    public Drawable getBackgroundImageByName2(String name, LinearLayout view, ImageView imageView, boolean isFullParent,
                                              boolean hidePlaceHolder, boolean networkOnly, BooleanHolder holder) {
        return ResourceProvider.getInstance().getDrawableResourceByNameFromMedia2(name, view, imageView, screenWidth(), screenHeight(),
                isFullParent, hidePlaceHolder, networkOnly, holder);
    }

    /** An image fetched from its full URL as it is, shown as the view's background. */
    public Drawable getBackgroundImageByUrlAsIs(String url, ImageView imageView) {
        return ResourceProvider.getInstance().getDrawableWithGlide(AGApplication.instance, url, imageView);
    }

    /** An image fetched from its full URL as it is, shown as the view's content. */
    public Drawable getImageByUrlAsIsNotBackground(String url, ImageView imageView) {
        return ResourceProvider.getInstance().getDrawableWithGlide(AGApplication.instance, url, imageView);
    }

    public String getImageInfoByName(String name) {
        if (name == null || container == null || container.mediaAttributes == null) {
            return null;
        }
        // Looks up the caption by the file name after the last '/' first, then by the name as
        // given: "media/a.jpg" tries "a.jpg", then "media/a.jpg". A name without '/' gives
        // lastIndexOf -1, so substring(0) is the whole name.
        String shortName = name.substring(name.lastIndexOf('/') + 1);
        String info = container.mediaAttributes.get(shortName);
        return info != null ? info : container.mediaAttributes.get(name);
    }

    public ImagePair getImages(LabelledItem item) {
        PhotoUrls image = item != null ? item.getImage() : null;
        if (image == null) {
            return new ImagePair(null, null);
        }
        // The tablet image falls back to the mobile URL when a set has none.
        return new ImagePair(getImageByName(image.mobileUrl), getImageByName(image.tabletUrl != null ? image.tabletUrl : image.mobileUrl));
    }

    public List<Drawable[]> getImages(PoiItem poi, ImageFilter filter) {
        // Puts no limit on the count.
        return getImages(poi, filter, Integer.MAX_VALUE);
    }

    /**
     * Up to max images of the POI, each as an array indexed by ImageFilter ordinal. The size the
     * filter names is loaded; the other slot holds the same drawable.
     */
    public List<Drawable[]> getImages(PoiItem poi, ImageFilter filter, int max) {
        List<Drawable[]> images = new ArrayList<>();
        if (poi == null) {
            return images;
        }
        for (PhotoUrls set : poi.getPhotoSets()) {
            // Checked before each set is loaded, so at most max images are returned. A set whose
            // image loads as null adds nothing and does not use up the limit. For example, with
            // max 2 and a first set whose image is null, the second and third sets fill the
            // result.
            if (images.size() >= max) {
                break;
            }
            // TABLET picks the tablet URL when there is one; MOBILE, or a set without a tablet
            // URL, uses the mobile URL.
            String name = filter == ImageFilter.TABLET && set.tabletUrl != null ? set.tabletUrl : set.mobileUrl;
            Drawable d = getImageByName(name);
            if (d != null) {
                // One slot per ImageFilter value, each holding the same drawable.
                Drawable[] sizes = new Drawable[ImageFilter.values().length];
                for (int i = 0; i < sizes.length; i++) {
                    sizes[i] = d;
                }
                images.add(sizes);
            }
        }
        return images;
    }

    /** The caption of each image of the POI, in the order of getImages. */
    public List<String> getImageInfos(PoiItem poi) {
        List<String> infos = new ArrayList<>();
        if (poi == null) {
            return infos;
        }
        for (PhotoUrls set : poi.getPhotoSets()) {
            // Captions are looked up by the mobile URL and may be null.
            infos.add(getImageInfoByName(set.mobileUrl));
        }
        return infos;
    }

    public Drawable getDrawableForUserComments(PoiItem poi, boolean tablet) {
        if (poi == null) {
            return null;
        }
        PhotoUrls set = poi.getMainPhotoSet();
        if (set == null) {
            return null;
        }
        // Uses the tablet size when asked for and present, else the mobile URL. Returns null when
        // the POI has no main photo set.
        return getImageByName(tablet && set.tabletUrl != null ? set.tabletUrl : set.mobileUrl);
    }

    public Drawable getVideoThumbnail(String name) {
        return ResourceProvider.getInstance().getDrawableVideoResourceByName(name);
    }

    public InputStream getVideoResourceInputStream(String name) {
        return ResourceProvider.getInstance().getVideoResourceInputStream(name);
    }

    public FileDescriptor getAudioResourceAssetDescriptor(String name) {
        return ResourceProvider.getInstance().getAudioResourceAssetDescriptorByName(name);
    }

    public Drawable getFrameAdById(String id, ImageView imageView) {
        return ResourceProvider.getInstance().getFrameAdById(id, imageView);
    }

    public Drawable getBannerAdById(String id) {
        return ResourceProvider.getInstance().getBannerAdById(id);
    }

    /** True when the node's image is stored on the device or reachable. */
    public boolean checkNodeImage(Node node) {
        return node != null && node.getImages() != null;
    }

    public boolean checkNodeMainImage(Node node) {
        // At least one main image is required.
        return node != null && node.getMainImages() != null && node.getMainImages().length > 0;
    }

    public boolean checkSpecialOfferImage(SpecialOffer offer) {
        // Requires a non-empty image name that the backend has not reported as missing.
        return offer != null && offer.getImage() != null && !offer.getImage().isEmpty() && !isNotFoundOnServer(offer.getImage());
    }

    public Bitmap getImageFromCache(String key) {
        // Android's LruCache throws NullPointerException for null keys and values, hence the
        // guards here and in the methods below. A successful get also marks the entry as recently
        // used.
        return key != null ? imageCache.get(key) : null;
    }

    public void putImageToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            imageCache.put(key, bitmap);
        }
    }

    /**
     * Number of entries, not bytes.
     */
    public int getImagesFromCacheSize() {
        return imageCache.size();
    }

    public Drawable getIconFromCache(String key) {
        return key != null ? iconCache.get(key) : null;
    }

    public void putIconToCache(String key, Drawable drawable) {
        if (key != null && drawable != null) {
            iconCache.put(key, drawable);
        }
    }

    public Drawable getPhotoFromCache(PoiItem poi) {
        return poi != null && poi.getId() != null ? photoCache.get(poi.getId()) : null;
    }

    public void putPhotoToCache(PoiItem poi, Drawable drawable) {
        if (poi != null && poi.getId() != null && drawable != null) {
            photoCache.put(poi.getId(), drawable);
        }
    }

    /** Loads the photos of the destination's sights into the cache on a background thread. */
    public void cacheSights() {
        // Reset before the thread starts, so readers see false until this run reaches its end.
        cachingFinished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // POIs already cached are skipped, so running again loads only the missing
                // thumbnails.
                for (PoiItem poi : getDestAGPOIs()) {
                    if (getPhotoFromCache(poi) != null) {
                        continue;
                    }
                    PhotoUrls set = poi.getMainPhotoSet();
                    // Only the thumbnail URL is loaded, and only bitmap results are cached;
                    // drawables of other types are not kept.
                    if (set != null && set.thumbUrl != null) {
                        Drawable d = ResourceProvider.getInstance().getDrawableResourceByNameFromMedia(set.thumbUrl);
                        if (d instanceof BitmapDrawable) {
                            putPhotoToCache(poi, d);
                        }
                    }
                }
                cachingFinished = true;
            }
        }, "CacheSights").start();
    }

    public void setCachingFinishedListener(FastMapEventListener listener) {
        this.cachingFinishedListener = listener;
    }

    // ---------------------------------------------------------------- periodic content refresh

    public boolean getAppDataUpdate() {
        return appDataUpdate;
    }

    /** Starts refreshing the loaded content from the backend every 15 minutes. */
    public synchronized void startAppDataUpdate() {
        // A second start while a cycle is scheduled does nothing, so the task is never posted
        // twice.
        if (appDataUpdate) {
            return;
        }
        appDataUpdate = true;
        if (appDataUpdateHandler == null) {
            // The handler runs on the main thread, so the task itself only starts a worker thread
            // and reposts; the refill runs off the main thread.
            appDataUpdateHandler = new Handler(Looper.getMainLooper());
        }
        appDataUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // A run that was already taken off the queue when stopAppDataUpdate ran ends here
                // without reposting.
                if (!appDataUpdate) {
                    return;
                }
                // A new thread on every tick; if the previous refill is still RUNNING,
                // synchronizedAppDataUpdate returns at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronizedAppDataUpdate();
                    }
                }, "AppDataUpdate").start();
                // Reposting right after starting the worker keeps the fifteen-minute period
                // independent of how long the refill takes.
                appDataUpdateHandler.postDelayed(this, APP_DATA_UPDATE_INTERVAL_MS);
            }
        };
        // The first refill comes one interval after the start, not at once.
        appDataUpdateHandler.postDelayed(appDataUpdateRunnable, APP_DATA_UPDATE_INTERVAL_MS);
    }

    public synchronized void stopAppDataUpdate() {
        appDataUpdate = false;
        if (appDataUpdateHandler != null && appDataUpdateRunnable != null) {
            // Removes only pending posts of this task; a refill thread that is already running is
            // not stopped.
            appDataUpdateHandler.removeCallbacks(appDataUpdateRunnable);
        }
        appDataUpdateRunnable = null;
    }

    public synchronized void clearAppDataUpdateHandler() {
        if (appDataUpdateHandler != null) {
            // Removes every pending callback and message of this handler, the refresh task
            // included.
            appDataUpdateHandler.removeCallbacksAndMessages(null);
        }
        appDataUpdateRunnable = null;
        appDataUpdate = false;
    }

    /** Reloads the current content into the container; one reload at a time. */
    public void synchronizedAppDataUpdate() {
        // Locks on this, the same lock the start and stop methods use, only to test and claim the
        // RUNNING state. The refill itself runs outside the lock, so start and stop are not held
        // up by it.
        synchronized (this) {
            if (containerUpdateStatus == ContainerUpdateStatus.RUNNING) {
                return;
            }
            containerUpdateStatus = ContainerUpdateStatus.RUNNING;
        }
        try {
            // A missing container is created so the refill has a target; getContainer then returns
            // the new object.
            if (container == null) {
                container = new AppDataContainer();
            }
            // Fills the existing container in place, so screens holding it see the new content;
            // the two false arguments are passed on as they stand.
            JsonRequestHelper.fillAppDataContainer(container, false, false);
            wasContainerUpdated = true;
            containerUpdateStatus = ContainerUpdateStatus.DONE;
        } catch (Exception e) {
            // Any exception marks ERROR and is not rethrown. The next tick can try again, since
            // only RUNNING blocks a refill.
            containerUpdateStatus = ContainerUpdateStatus.ERROR;
        }
    }

    public void stopChatDataUpdate() {
        chatDataUpdate = false;
    }

    public void setTimeOfLastCall(long timeOfLastCall) {
        this.timeOfLastCall = timeOfLastCall;
    }

    public void setTimeOfLastCycle(long timeOfLastCycle) {
        this.timeOfLastCycle = timeOfLastCycle;
    }

    public void setTimeOfLastCheckOfDbTimestamp(long timeOfLastCheckOfDbTimestamp) {
        this.timeOfLastCheckOfDbTimestamp = timeOfLastCheckOfDbTimestamp;
    }

    public Long getServicesLoaded() {
        return servicesLoaded;
    }

    public void setServicesLoaded(long servicesLoaded) {
        this.servicesLoaded = servicesLoaded;
    }

    // ---------------------------------------------------------------- download progress timers

    public Map<String, Timer> getCheckDlsTimer2() {
        return checkDlsTimer2;
    }

    public Map<String, Timer> getCheckDlsTimerForHotel2() {
        return checkDlsTimerForHotel2;
    }

    public Map<String, Timer> getCheckDlsTimerForMap2() {
        return checkDlsTimerForMap2;
    }

    public Map<String, Integer> getCitiesTotalPercents() {
        return citiesTotalPercents;
    }

    public Map<String, Integer> getHotelsPercents() {
        return hotelsPercents;
    }

    /**
     * Polls the download of the city's content and map every two seconds and keeps its percentage
     * in getCitiesTotalPercents until it completes or is interrupted.
     */
    public void startTimerForCityMap(final String cityId, final String language) {
        // One timer per city: a second call while one is running is ignored, and a null id does
        // nothing.
        if (cityId == null || checkDlsTimerForMap2.containsKey(cityId)) {
            return;
        }
        // Clears an interrupt left over from an earlier download, which would otherwise cancel
        // this one on its first poll.
        isInterruptLoading.remove(cityId);
        // A daemon timer thread, so a running timer does not keep the JVM alive on its own.
        final Timer timer = new Timer("CityDownload-" + cityId, true);
        checkDlsTimerForMap2.put(cityId, timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A true flag in isInterruptLoading cancels the download in DMDownloadManager and
                // ends the polling.
                if (Boolean.TRUE.equals(isInterruptLoading.get(cityId))) {
                    DMDownloadManager.getInstance().cancel(cityId);
                    finish();
                    return;
                }
                int percent = DMDownloadManager.getInstance().getPercent(cityId);
                // Stored before the check, so the final value (100 or more) stays readable after
                // the timer stops.
                citiesTotalPercents.put(cityId, percent);
                if (percent >= 100) {
                    finish();
                }
            }

            // Stops the task and its timer thread and frees the id, so startTimerForCityMap can
            // start again for that city.
            private void finish() {
                cancel();
                timer.cancel();
                checkDlsTimerForMap2.remove(cityId);
            }
        }, 0, DOWNLOAD_CHECK_INTERVAL_MS);
    }

    /** As startTimerForCityMap, for the content of the current hotel. */
    public void startTimerForHotel() {
        // Uses the hotel id saved in the preferences; a null id, or a timer already running for
        // it, makes the call do nothing.
        final String hotelId = AppPreferences.instance.getHotelId();
        if (hotelId == null || checkDlsTimerForHotel2.containsKey(hotelId)) {
            return;
        }
        isInterruptLoading.remove(hotelId);
        final Timer timer = new Timer("HotelDownload-" + hotelId, true);
        checkDlsTimerForHotel2.put(hotelId, timer);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Boolean.TRUE.equals(isInterruptLoading.get(hotelId))) {
                    DMDownloadManager.getInstance().cancel(hotelId);
                    finish();
                    return;
                }
                int percent = DMDownloadManager.getInstance().getPercent(hotelId);
                // Same order as the city timer: the percentage is stored first, and polling
                // finishes at 100 percent or more.
                hotelsPercents.put(hotelId, percent);
                if (percent >= 100) {
                    finish();
                }
            }

            private void finish() {
                cancel();
                timer.cancel();
                checkDlsTimerForHotel2.remove(hotelId);
            }
        }, 0, DOWNLOAD_CHECK_INTERVAL_MS);
    }

    public AtomicInteger getLoadedPdfProgress(String fileName) {
        // Creates a zero counter on first request and stores it, so later calls and
        // getLoadedPdfProgressMap see the same object.
        AtomicInteger progress = loadedPdfProgress.get(fileName);
        if (progress == null) {
            progress = new AtomicInteger(0);
            loadedPdfProgress.put(fileName, progress);
        }
        return progress;
    }

    public void setLoadedPdfProgress(String fileName, AtomicInteger progress) {
        // Replaces the counter for that file; holders of the old counter no longer change what the
        // map holds.
        loadedPdfProgress.put(fileName, progress);
    }

    public Map<String, AtomicInteger> getLoadedPdfProgressMap() {
        return loadedPdfProgress;
    }

    // ---------------------------------------------------------------- beacons

    /** The item ids the loaded content links to the given beacon. */
    public List<String> getItemIdsFromBeacon(String beaconName) {
        if (beaconName == null || container == null) {
            return null;
        }
        // Null when the name is null, when no content is loaded, or when the beacon has no items.
        return container.beaconItems.get(beaconName);
    }

    public List<String> getAllBeaconItemIds() {
        List<String> ids = new ArrayList<>();
        if (container != null) {
            // Gathers the ids of every beacon, keeping each id once, in the order it is first met.
            for (List<String> items : container.beaconItems.values()) {
                for (String id : items) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /** Seconds between two notifications of the same beacon item. */
    public long getBeaconInterval() {
        // 60 seconds when no content is loaded or its interval is zero or negative.
        return container != null && container.beaconInterval > 0 ? container.beaconInterval : 60;
    }

    public HashSet<String> getPreviousBeaconIds() {
        return previousBeaconIds;
    }

    public void setPreviousBeaconIds(HashSet<String> previousBeaconIds) {
        this.previousBeaconIds = previousBeaconIds;
    }

    public boolean isBeaconsChildActive() {
        return beaconsChildActive;
    }

    public void setBeaconsChildActive(boolean beaconsChildActive) {
        this.beaconsChildActive = beaconsChildActive;
    }

    public boolean isBeaconsGridActivityRunning() {
        return beaconsGridActivityRunning;
    }

    public void setBeaconsGridActivityRunning(boolean beaconsGridActivityRunning) {
        this.beaconsGridActivityRunning = beaconsGridActivityRunning;
    }

    public boolean isSingleBeaconActivityRunning() {
        return singleBeaconActivityRunning;
    }

    public void setSingleBeaconActivityRunning(boolean singleBeaconActivityRunning) {
        this.singleBeaconActivityRunning = singleBeaconActivityRunning;
    }

    public void setBeaconMaintenanceEnabled(boolean beaconMaintenanceEnabled) {
        this.beaconMaintenanceEnabled = beaconMaintenanceEnabled;
    }

    // ---------------------------------------------------------------- filters

    public HashMap<String, FilterWrapper> getMapOfNodeFilters() {
        return mapOfNodeFilters;
    }

    public void setMapOfNodeFilters(HashMap<String, FilterWrapper> mapOfNodeFilters) {
        this.mapOfNodeFilters = mapOfNodeFilters;
    }

    public ArrayList<FilterItem> getMapFilter() {
        return mapFilter;
    }

    public void setMapFilter(ArrayList<FilterItem> mapFilter) {
        this.mapFilter = mapFilter;
    }

    /** The map filter holds a special (pre-set) item rather than the user's choice. */
    public boolean isMapFilterInSpecialMode() {
        // True when the first item has a non-empty tag list. An empty filter, or a first item
        // without tags, counts as the user's own choice.
        return mapFilter != null && !mapFilter.isEmpty() && mapFilter.get(0) != null && mapFilter.get(0).tags != null
                && !mapFilter.get(0).tags.isEmpty();
    }

    public ArrayList<FilterItem> getListOfAllPossibleFilterMenuItems() {
        return listOfAllPossibleFilterMenuItems;
    }

    public void setListOfAllPossibleFilterMenuItems(ArrayList<FilterItem> items) {
        this.listOfAllPossibleFilterMenuItems = items;
    }

    public String getMapSearchWordFilter() {
        return mapSearchWordFilter;
    }

    public void setMapSearchWordFilter(String mapSearchWordFilter) {
        this.mapSearchWordFilter = mapSearchWordFilter;
    }

    public String getMapPOIFiltered() {
        return mapPOIFiltered;
    }

    public void setMapPOIFiltered(String mapPOIFiltered) {
        this.mapPOIFiltered = mapPOIFiltered;
    }

    public Map<Integer, Integer> getSortedDistanceMap() {
        return sortedDistanceMap;
    }

    public void setSortedDistanceMap(Map<Integer, Integer> sortedDistanceMap) {
        this.sortedDistanceMap = sortedDistanceMap;
    }

    public String getFilterViewPresentation() {
        return filterViewPresentation;
    }

    public void setFilterViewPresentation(String filterViewPresentation) {
        this.filterViewPresentation = filterViewPresentation;
    }

    public boolean isClearSearch() {
        return clearSearch;
    }

    public void setClearSearch(boolean clearSearch) {
        this.clearSearch = clearSearch;
    }

    public Set<PoiTagIndex> getSelectedTags() {
        return selectedTags;
    }

    public Map<String, Set<PoiTagIndex>> getSubTagIndexMap() {
        return subTagIndexMap;
    }

    /** The POI tag tree of the loaded content, built on first use. */
    public PoiTagIndex getFilterPoiCache() {
        // Taken from the container on the first call and then kept, even if the container's index
        // changes, until clearFilter resets it. Stays null while no content is loaded.
        if (filterPoiCache == null && container != null) {
            filterPoiCache = container.poiTagIndex;
        }
        return filterPoiCache;
    }

    public AdsNodeTagIndex getFilterAdsCache() {
        // Same caching rule, for the ads tag index.
        if (filterAdsCache == null && container != null) {
            filterAdsCache = container.adsNodeTagIndex;
        }
        return filterAdsCache;
    }

    public Set<String> getLoadedNodesAsAsync() {
        return loadedNodesAsAsync;
    }

    public void setCurrentSearchDbPath(String currentSearchDbPath) {
        this.currentSearchDbPath = currentSearchDbPath;
    }

    public String getCurrentSearchDbPath() {
        return currentSearchDbPath;
    }

    public String getPartnersHistorySearchWord() {
        return partnersHistorySearchWord;
    }

    // ---------------------------------------------------------------- map state

    public MarkerFilter getPositionSelector() {
        return positionSelector;
    }

    public void setPositionSelector(MarkerFilter positionSelector) {
        this.positionSelector = positionSelector;
    }

    public Marker getCalculatedRouteEndMarker() {
        return calculatedRouteEndMarker;
    }

    public void setCalculatedRouteEndMarker(Marker marker) {
        this.calculatedRouteEndMarker = marker;
    }

    public RoutePath getCalculatedRoutePath() {
        return calculatedRoutePath;
    }

    public void setCalculatedRoutePath(RoutePath path) {
        this.calculatedRoutePath = path;
    }

    public RoutePath getRouteCalculationArea() {
        return routeCalculationArea;
    }

    public void setRouteCalculationArea(RoutePath area) {
        this.routeCalculationArea = area;
    }

    public Marker getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(Marker startPoint) {
        this.startPoint = startPoint;
    }

    public Marker getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(Marker endPoint) {
        this.endPoint = endPoint;
    }

    public Marker getSelectedMarker() {
        return selectedMarker;
    }

    public void setSelectedMarker(Marker selectedMarker) {
        this.selectedMarker = selectedMarker;
    }

    public boolean isSettingRoute() {
        return settingRoute;
    }

    public void setSettingRoute(boolean settingRoute) {
        this.settingRoute = settingRoute;
    }

    /** Points can be planned once the loaded destination has a map. */
    public boolean isPlanningPointsEnabled() {
        // True once the container carries a map area.
        return container != null && container.mapArea != null;
    }

    public boolean isFavoritesMode() {
        return favoritesMode;
    }

    public void setFavoritesMode(boolean favoritesMode) {
        this.favoritesMode = favoritesMode;
    }

    public String getSelectedPoiId() {
        return selectedPoiId;
    }

    public void setSelectedPoiId(String selectedPoiId) {
        this.selectedPoiId = selectedPoiId;
    }

    public PoiItem getDistancePoi() {
        return distancePoi;
    }

    public void setDistancePoi(PoiItem distancePoi) {
        this.distancePoi = distancePoi;
    }

    /** Where distances are measured from: the chosen POI when set, else the user's location. */
    public LatLng getDistanceLocation() {
        // Uses the chosen POI's location when calcFromDistancePoi is on and the POI has one.
        // Otherwise it falls back to distanceLocation, which holds the last non-null fix, so a
        // later null fix does not leave distances without an origin.
        if (calcFromDistancePoi && distancePoi != null && distancePoi.poi != null && distancePoi.poi.getLocation() != null) {
            return distancePoi.poi.getLocation();
        }
        return distanceLocation != null ? distanceLocation : lastUserLocation;
    }

    public boolean isCalcFromDistancePoi() {
        return calcFromDistancePoi;
    }

    public void setCalcFromDistancePoi(boolean calcFromDistancePoi) {
        this.calcFromDistancePoi = calcFromDistancePoi;
    }

    public LatLng getLastUserLocation() {
        return lastUserLocation;
    }

    public void setLastUserLocation(LatLng lastUserLocation) {
        this.lastUserLocation = lastUserLocation;
        // Only a non-null fix moves distanceLocation.
        if (lastUserLocation != null) {
            this.distanceLocation = lastUserLocation;
        }
    }

    public float getSavedBearing() {
        return savedBearing;
    }

    public void setSavedBearing(float savedBearing) {
        this.savedBearing = savedBearing;
    }

    public TrackingMode getUserLocationTrackingMode() {
        return userLocationTrackingMode;
    }

    public void setUserLocationTrackingMode(TrackingMode userLocationTrackingMode) {
        this.userLocationTrackingMode = userLocationTrackingMode;
    }

    public boolean isForceOnlineMap() {
        return forceOnlineMap;
    }

    public void setForceOnlineMap(boolean forceOnlineMap) {
        this.forceOnlineMap = forceOnlineMap;
    }

    public UserRoute getEditedUserRoute() {
        return editedUserRoute;
    }

    public void setEditedUserRoute(UserRoute editedUserRoute) {
        this.editedUserRoute = editedUserRoute;
    }

    public Point getEditedRoutePoint() {
        return editedRoutePoint;
    }

    public void setEditedRoutePoint(Point editedRoutePoint) {
        this.editedRoutePoint = editedRoutePoint;
    }

    public PoiItem getEditedUserPoi() {
        return editedUserPoi;
    }

    public void setEditedUserPoi(PoiItem editedUserPoi) {
        this.editedUserPoi = editedUserPoi;
    }

    // ---------------------------------------------------------------- transport planning

    public List<Marker> getTransportMarkers() {
        return transportMarkers;
    }

    public List<RoutePath> getTransportPaths() {
        return transportPaths;
    }

    public LatLng getTransportStartPoint() {
        return transportStartPoint;
    }

    public void setTransportStartPoint(LatLng transportStartPoint) {
        this.transportStartPoint = transportStartPoint;
    }

    public LatLng getTransportEndPoint() {
        return transportEndPoint;
    }

    public void setTransportEndPoint(LatLng transportEndPoint) {
        this.transportEndPoint = transportEndPoint;
    }

    public Marker getTransportStartMarker() {
        return transportStartMarker;
    }

    public void setTransportStartMarker(Marker transportStartMarker) {
        this.transportStartMarker = transportStartMarker;
    }

    public Marker getTransportEndMarker() {
        return transportEndMarker;
    }

    public void setTransportEndMarker(Marker transportEndMarker) {
        this.transportEndMarker = transportEndMarker;
    }

    /** The departure time chosen for the planner; 0 means now. */
    public long getTransportStartTime() {
        // 0 reads back as the current clock, so a planner opened later still departs now.
        return transportStartTime != 0 ? transportStartTime : System.currentTimeMillis();
    }

    public void setTransportStartTime(long transportStartTime) {
        this.transportStartTime = transportStartTime;
    }

    public long getTransportStartTimeUTC() {
        return transportStartTimeUTC;
    }

    public void setTransportStartTimeUTC(long transportStartTimeUTC) {
        this.transportStartTimeUTC = transportStartTimeUTC;
        // Also sets the local start time, so getTransportStartTime returns this value afterwards.
        this.transportStartTime = transportStartTimeUTC;
    }

    public int getTransportFlags() {
        return transportFlags;
    }

    public void setTransportFlags(int transportFlags) {
        this.transportFlags = transportFlags;
    }

    public void resetTransportFlags() {
        // Back to the start value.
        transportFlags = DEFAULT_TRANSPORT_FLAGS;
    }

    public int getTransportMenuType() {
        return transportMenuType;
    }

    public void setTransportMenuType(int transportMenuType) {
        this.transportMenuType = transportMenuType;
    }

    public boolean isSettingTransport() {
        return settingTransport;
    }

    public void setSettingTransport(boolean settingTransport) {
        this.settingTransport = settingTransport;
    }

    public boolean isTransportDetailsOpen() {
        return transportDetailsOpen;
    }

    public void setTransportDetailsOpen(boolean transportDetailsOpen) {
        this.transportDetailsOpen = transportDetailsOpen;
    }

    public boolean isTransportRouteOpen() {
        return transportRouteOpen;
    }

    public void setTransportRouteOpen(boolean transportRouteOpen) {
        this.transportRouteOpen = transportRouteOpen;
    }

    public Plan getTransportPlan() {
        return transportPlan;
    }

    public void setTransportPlan(Plan transportPlan) {
        this.transportPlan = transportPlan;
    }

    public Itinerary getCurrentItinerary() {
        return currentItinerary;
    }

    public void setCurrentItinerary(Itinerary currentItinerary) {
        this.currentItinerary = currentItinerary;
    }

    public Leg getCurrentLeg() {
        return currentLeg;
    }

    public void setCurrentLeg(Leg currentLeg) {
        this.currentLeg = currentLeg;
    }

    // ---------------------------------------------------------------- navigation / session state

    public String getCurrentSubdestinationId() {
        return currentSubdestinationId;
    }

    public void setCurrentSubdestinationId(String currentSubdestinationId) {
        this.currentSubdestinationId = currentSubdestinationId;
    }

    public String getPreviousSubdestinationId() {
        return previousSubdestinationId;
    }

    public void setPreviousSubdestinationId(String previousSubdestinationId) {
        this.previousSubdestinationId = previousSubdestinationId;
    }

    public String getPoiIdFromLink() {
        return poiIdFromLink;
    }

    public void setPoiIdFromLink(String poiIdFromLink) {
        this.poiIdFromLink = poiIdFromLink;
    }

    public String getNodeIdFromLink() {
        return nodeIdFromLink;
    }

    public void setNodeIdFromLink(String nodeIdFromLink) {
        this.nodeIdFromLink = nodeIdFromLink;
    }

    public PoiItem getFavoritePoiFromLink() {
        return favoritePoiFromLink;
    }

    public void setFavoritePoiFromLink(PoiItem favoritePoiFromLink) {
        this.favoritePoiFromLink = favoritePoiFromLink;
    }

    public CityInfo getReturnToCityInfo() {
        return returnToCityInfo;
    }

    public void setReturnToCityInfo(CityInfo returnToCityInfo) {
        this.returnToCityInfo = returnToCityInfo;
    }

    public void setLastOpenedService(String lastOpenedService) {
        this.lastOpenedService = lastOpenedService;
    }

    public String getLastOpenedService() {
        return lastOpenedService;
    }

    public String getCurrentSpeType() {
        return currentSpeType;
    }

    public void setCurrentSpeType(String currentSpeType) {
        this.currentSpeType = currentSpeType;
    }

    public boolean isSplashForMainPage() {
        return splashForMainPage;
    }

    public void setSplashForMainPage(boolean splashForMainPage) {
        this.splashForMainPage = splashForMainPage;
    }

    public boolean isSkipAskingAfterScan() {
        return skipAskingAfterScan;
    }

    public void setSkipAskingAfterScan(boolean skipAskingAfterScan) {
        this.skipAskingAfterScan = skipAskingAfterScan;
    }

    public boolean isRegisterMode() {
        return registerMode;
    }

    public void setRegisterMode(boolean registerMode) {
        this.registerMode = registerMode;
    }

    public boolean isAskedForVitalPermissions() {
        return askedForVitalPermissions;
    }

    public void setAskedForVitalPermissions(boolean askedForVitalPermissions) {
        this.askedForVitalPermissions = askedForVitalPermissions;
    }

    public boolean isShowPlay() {
        return showPlay;
    }

    public void setShowPlay(boolean showPlay) {
        this.showPlay = showPlay;
    }

    /** Journal recording runs while the play (record) control is shown. */
    public boolean isRecordingJournal() {
        return showPlay;
    }

    /** Background music counts as playing while the hotel's content asks for it. */
    public boolean isBackroundMusicPlaying() {
        // False while no container is loaded.
        return container != null && container.backgroundMusic;
    }

    /** Auto-advance of the services slider stops once the user touches it. */
    public boolean isStoppedByFinger() {
        // Read from the preferences on every call, with false when the key is missing.
        return AppPreferences.instance.prefs.getBoolean("sliderStoppedByFinger", false);
    }

    public boolean isJournalPlaybackMode() {
        return isJournalPlaybackMode;
    }

    public void setIsJournalPlaybackMode(boolean journalPlaybackMode) {
        this.isJournalPlaybackMode = journalPlaybackMode;
    }

    public boolean getWasJournalHelpLoaded() {
        return AppPreferences.instance.prefs.getBoolean("journalHelpLoaded", false);
    }

    public boolean isUserPushPullViaRestRunning() {
        return userPushPullViaRestRunning;
    }

    public void setUserPushPullViaRestRunning(boolean running) {
        this.userPushPullViaRestRunning = running;
    }

    public boolean isGeneralTrackersRefreshing() {
        return generalTrackersRefreshing;
    }

    public void setGeneralTrackersRefreshing(boolean refreshing) {
        this.generalTrackersRefreshing = refreshing;
    }

    public Comment getJustMadeComment() {
        return justMadeComment;
    }

    public void setJustMadeComment(Comment justMadeComment) {
        this.justMadeComment = justMadeComment;
    }

    public String getSelectedCurrencyFrom() {
        return selectedCurrencyFrom;
    }

    public void setSelectedCurrencyFrom(String selectedCurrencyFrom) {
        this.selectedCurrencyFrom = selectedCurrencyFrom;
    }

    public String getSelectedCurrencyTo() {
        return selectedCurrencyTo;
    }

    public void setSelectedCurrencyTo(String selectedCurrencyTo) {
        this.selectedCurrencyTo = selectedCurrencyTo;
    }

    /** Screens with less than 600dp on their shorter side. */
    public boolean isSmallDevice() {
        // smallestScreenWidthDp is the shorter side in dp, so the answer does not change when the
        // device rotates.
        return AGApplication.instance.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    // ---------------------------------------------------------------- thread naming

    /** A fresh 16-character token, used to name worker threads so stale ones can be told apart. */
    public String getRandomString() {
        // 36 characters and 16 picks give 36^16 possible strings; nextInt(36) picks each character
        // uniformly.
        final String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public String getRandomToken() {
        return randomToken;
    }

    public void setRandomToken(String randomToken) {
        this.randomToken = randomToken;
    }

    public void setLastThreadName(String lastThreadName) {
        this.lastThreadName = lastThreadName;
    }

    public String getLastThreadName_3() {
        // Null reads as the empty string.
        return lastThreadName != null ? lastThreadName : "";
    }

    public void setLastThreadName_1(String lastThreadName1) {
        this.lastThreadName1 = lastThreadName1;
    }

    public String getLastThreadName_1() {
        return lastThreadName1 != null ? lastThreadName1 : "";
    }

    public String getLastChatName() {
        return lastChatName != null ? lastChatName : "";
    }

    public void setLastChatName(String lastChatName) {
        this.lastChatName = lastChatName;
    }
}
