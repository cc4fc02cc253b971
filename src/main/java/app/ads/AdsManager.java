package app.ads;

import app.poi.PoiItem;
import app.settings.AppPreferences;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;
import com.cyrotia.audioguide.data.couch.AdControlDb;
import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.mobile.AdvertisementStatistic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import logging.Logger2;

/**
 * All ad state is held in static fields, so every instance shares it. None of it is synchronized.
 */
public final class AdsManager {

    public static long refreshIntervalMillis = 30 * 1000;
    /**
     * The minimal amount of time in ms that has to pass until an advertisement is counted as paid
     */
    public static long paidThresholdMillis = 5000;
    public static List<AdsBanner> ads = new ArrayList<AdsBanner>();

    //statistics of ads that are currently being shown
    public static ArrayList statistics = new ArrayList<AdvertisementStatistic>();


    public static AdsManager instance;

    //special offers
    public static Node offersNode;

    /**
     * {@link AdsBanner}s of type MRK whose target ids contain a marked POI.
     */
    public static ArrayList<AdsBanner> markedAds = new ArrayList<AdsBanner>();

    /**
     * @return the instance of the {@link AdsManager}. If necessary, create one including
     * loading the {@link AdsBanner}s from the app data cache.
     */
    public static AdsManager getInstance() {
        // Lazy creation without locking. The ads are replaced only when the container and its
        // adsDAO exist; otherwise ads keeps its previous content.
        if(instance == null) {
            instance = new AdsManager();

            //fetch ads from cache
            if(AppData.getInstance().getContainer() != null
                    && AppData.getInstance().getContainer().adsDAO != null) {
                ads = AppData.getInstance().getContainer().adsDAO.getAllAdvertisements();
            }
        }
        return instance;
    }

    /**
     * Sets the instance of this class to null to force the reload of the ads
     * on the next call of {@link #getInstance()}.
     */
    public static void reset() {
        // Only the instance and the offers node are cleared. ads, statistics and markedAds stay as
        // they are until the next getInstance can reload ads.
        instance = null;
        offersNode = null;
    }


    /**
     * Returns all ads with matching speType.
     *
     * @param nodes childnodes of the parent node
     * @param speType the needed speType
     * @return all ids which match the speType
     */
    public List<String> filterNodesBySpeType(List<String> nodes, String speType){
        // Each id appears at most once, in input order. Every id must resolve to a node and
        // speType must be non-null, because both are dereferenced without checks.
        List<String> res = new ArrayList<String>();
        for (String id : nodes){
            Node node = AppData.getInstance().getNodeById(id);
            if (node.getSpeIds() != null) {
                for (String speId : node.getSpeIds()) {
                    AdsBanner ad = findAdById(speId);
                    if(ad != null){
                        if (ad.speType != null && speType.equals(ad.speType)) {
                            // A node with several matching SPE ids would otherwise be added once
                            // per match.
                            if (!res.contains(id))
                                res.add(id);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Returns the first banner with this campaignId, or null. Every banner needs a non-null
     * campaignId.
     */
    public AdsBanner findAdById(String adId){
        AdsBanner res = null;
        for (AdsBanner ad : ads){
            if (ad.campaignId.equals(adId)){
                res = ad;
                break;
            }
        }
        return res;
    }

    /**
     * Returns aLL location names (targetIds) related to one ad/advertisement.
     *
     * @param adId id of the advertisement
     * @return names of locations related to advertisement got by the adId
     */
    public String getAdLocationNames(String adId){
        // adId must match a loaded banner, because ad is dereferenced without a null check.
        String name = null;
        AdsBanner ad = findAdById(adId);
        // For landings other than "node", landing holds a POI id. A non-null landingTitle wins
        // even when empty, since it defaults to "". An empty title then falls through to the
        // target names below.
        if (ad.landing != null && !ad.landing.equals("node")) {
            name = ad.landingTitle;

            if (name == null) {
                PoiItem poi = AppData.getInstance().getDestinationPoiById(ad.landing);
                if (poi != null)
                    name = poi.getTitle();
            }

        }
        // Joins the titles of target POIs that have one, e.g. "Museum::Bridge". Returns null if no
        // target has a title.
        if (name == null || name.isEmpty()){
            List<String> ids = ad.getTargetIds();
            StringBuffer sb = new StringBuffer();
            int cnt = 0;
            for (String id : ids){
                PoiItem itm = com.cyrotia.audioguide.data.AppData.getInstance().getDestinationPoiById(id);
                if (itm != null && itm.getTitle() != null){
                    String title = itm.getTitle();
                    if (cnt > 0) {
                        sb.append("::");
                    }
                    sb.append(title);
                    cnt++;
                }
            }
            if (!sb.toString().isEmpty()){
                name = sb.toString();
            }
        }
        return name;
    }


    /**
     * Returns the {@link AdvertisementStatistic} object for a specific ad id or creates it if
     * non-existent.
     *
     * @return the statistic object for the ad id
     */
    public AdvertisementStatistic getOrCreateStatistic(String adId){
        //find the statistic object for the given ad id
        AdvertisementStatistic statistic = null;
        for (Object obj : statistics) {
            AdvertisementStatistic stat = (AdvertisementStatistic) obj;
            if (stat.getAdId().equals(adId)) {
                statistic = (AdvertisementStatistic) obj;
                break;
            }
        }
        //create a new statistic object for the ad id if it does not exist yet
        if (statistic == null) {
            // Stay data is attached only when a stay id exists. Any exception from the preferences
            // is swallowed and the statistic is kept without stay data.
            statistic = new AdvertisementStatistic(adId);
            try {
                if (AppPreferences.instance.getStayId() != null) {
                    statistic.setStayType(1);
                    statistic.setStayId(AppPreferences.instance.getStayId());
                }
            } catch (Exception hidden) {
            }

            // The statistic stays in the list until recordAdShown removes it, so repeated lookups
            // return and accumulate the same object.
            statistics.add(statistic);
        }
        return statistic;
    }

    /**
     * Weighted random banner selection.
     *
     * @param ads all available banners
     * @return One randomly picked banner, while the probability of the banner occurence
     * is based on the weight set in the banners.
     */
    public String pickWeightedAdId(List<AdsBanner> ads) {

        // A null or empty list gives "", while a non-positive total weight gives null. Callers
        // must handle both.
        if(ads == null || ads.isEmpty()) {
            return "";
        }
        int sum = 0;
        Random random = new Random();

        for (AdsBanner ad : ads){
            sum += ad.weight;
        }

        if (sum<=0) {
            return null;
        }

        // One slot per unit of weight. For weights A=2 and B=1 the array is [A, A, B], so A is
        // picked with probability 2/3. Memory grows with the weight sum.
        String pick[] = new String[sum];
        int start = 0;
        for (AdsBanner ad : ads){
            Arrays.fill(pick, start, start + ad.weight, ad.campaignId);
            start += ad.weight;
        }
        return pick[random.nextInt(sum)];
    }

    /**
     * Returns all normal SPE ads.
     *
     * @return all SPE (special) ads
     */
    public List<AdsBanner> getSpeAds(){
        List<AdsBanner> res = new ArrayList<>();
        for (AdsBanner ad : ads){
            if (ad.type != null && ad.type.equals(AdsBanner.TYPE_SPE)){
                res.add(ad);
            }
        }
        return res;
    }

    /**
     * Writes statistics in db for shown ad.
     *
     * @param adId id of advertisement
     * @param active <code>true</code> if the view counts as paid even below the time threshold
     */
    public void recordAdShown(String adId, boolean active){
        AdvertisementStatistic statistic = getOrCreateStatistic(adId);

        //update total time
        long count = new Date().getTime();
        // The watching time is measured from the last detail display up to this moment.
        statistic.setDate(count);

        long currentWatchingTime = statistic.getDate() - statistic.getLastTimeAdDetailsShown();//amount of time the user watched the ad

        statistic.addTotalAdDetailsTime(currentWatchingTime);

        // The view counts as paid once the accumulated time reaches the threshold, or when the
        // caller passed active. Example: 3000 ms plus 2500 ms gives 5500 ms, which is paid.
        if (statistic.getTotalAdDetailsTime() >= paidThresholdMillis)
            active = true;

        AdControlDb.getInstance().getAdControl(statistic.getAdId());
        AdControlDb.getInstance().saveAdControl(statistic);

        //set stay id
        statistic.setStayId(AppPreferences.instance.getStayId());
        statistic.setPaid(active);
        UserCacheDb.getInstance(AGApplication.appContext).saveAdStatistic(statistic);

        // After removal, the next lookup for this ad starts a new statistic with zero total time.
        statistics.remove(statistic);
    }

    /**
     * Takes the poi list and updates the markedAds list with all ads that have a matching target id
     * for this poi list.
     *
     * @param poiList list of all POIs that display a mark on the map
     */
    public void updateMarkedAds(List<PoiItem> poiList) {

        // The new list is filled first and then swapped in, so readers of markedAds never see a
        // half-built list. An ad matching several POIs is added once per POI.
        ArrayList<AdsBanner> applicableAds = new ArrayList<AdsBanner>();
        for(PoiItem poi : poiList) {
            for (AdsBanner ad : ads) {
                if(ad.type == null) {
                    continue;
                }
                if (ad.type.equals(AdsBanner.TYPE_MRK)) {
                    if(poi.getId() != null && ad.getTargetIds().contains(poi.getId())) {
                        applicableAds.add(ad);
                    }
                }
            }
        }
        markedAds = applicableAds;
    }

    /**
     * Creates offers (parent) node and all sub nodes.
     *
     * @param parentNode parent node of all offer sub nodes
     * @return offers (parent) node
     */
    public Node createOffersNode(Node parentNode){
        // Once built, the offers node is returned for any parentNode until reset clears it.
        if(offersNode != null) {
            return offersNode;
        }

        if(parentNode == null){
            return null;
        }

        Node res;

        try {
            //add offers node redirecting on the offers category list
            offersNode = createNode("offers_generated_node", parentNode.getType(), "Special offers",
                    R.drawable.city_journal_512, parentNode.getActivityClassName(), parentNode.getParams(),
                    "OFFERS_CATEGORY", null);


            List<String> subNodeIds = new ArrayList<String>();
            // One params map is reused for every sub-node. This works only because createNode
            // copies it before it is cleared.
            Map<String, Object> params = new HashMap<String, Object>();

            //filter out normal spe ads for offers node
            List<String> discountNodes = filterNodesBySpeType(parentNode.getChildNodeIds(), "DISCOUNT");
            List<String> twoForOneNodes = filterNodesBySpeType(parentNode.getChildNodeIds(), "ACTION2FOR1");
            List<String> presentNodes = filterNodesBySpeType(parentNode.getChildNodeIds(), "GIFT");
            List<String> threeForTwoNodes = filterNodesBySpeType(parentNode.getChildNodeIds(), "ACTION3FOR2");
            List<String> happyHourNodes = filterNodesBySpeType(parentNode.getChildNodeIds(), "HAPPYHOUR");
            List<String> newOfferNodes = filterNodesBySpeType(parentNode.getChildNodeIds(), "NEW_OFFER");


            // A category node is created only when some child matches. The order is fixed:
            // discount, 2-for-1, gift, 3-for-2, happy hour, new offer, with "all" last.
            if(!discountNodes.isEmpty()) {
                params.putAll(parentNode.getParams());
                params.put("speType", AdsBanner.TYPE_SPE_DISCOUNT);
                Node discountNode = createNode("offers_discount", parentNode.getType(),
                        ResourceProvider.getStringForCurrentLocale(R.string.offers_category_discount),
                        R.drawable.offers_category_discount, parentNode.getActivityClassName(), params,
                        parentNode.getLview(), discountNodes);
                subNodeIds.add(discountNode.getId());
            }
            if(!twoForOneNodes.isEmpty()) {
                params.clear();
                params.putAll(parentNode.getParams());
                params.put("speType", AdsBanner.TYPE_SPE_2FOR1);
                Node twoForOneNode = createNode("offers_action2=1", parentNode.getType(), ResourceProvider.getStringForCurrentLocale(R.string.offers_category_two_for_one),
                        R.drawable.offers_category_two_for_one, parentNode.getActivityClassName(), params,
                        parentNode.getLview(), twoForOneNodes);
                subNodeIds.add(twoForOneNode.getId());
            }
            if(!presentNodes.isEmpty()) {
                params.clear();
                params.putAll(parentNode.getParams());
                params.put("speType", AdsBanner.TYPE_SPE_GIFT);
                Node presentNode = createNode("offers_present", parentNode.getType(), ResourceProvider.getStringForCurrentLocale(R.string.offers_category_gifts),
                        R.drawable.offers_category_gifts, parentNode.getActivityClassName(), params,
                        parentNode.getLview(), presentNodes);
                subNodeIds.add(presentNode.getId());
            }
            if(!threeForTwoNodes.isEmpty()) {
                params.clear();
                params.putAll(parentNode.getParams());
                params.put("speType", AdsBanner.TYPE_SPE_3FOR2);
                Node threeForTwoNode = createNode("offers_action3=2", parentNode.getType(), ResourceProvider.getStringForCurrentLocale(R.string.offers_category_three_for_two),
                        R.drawable.offers_category_three_for_two, parentNode.getActivityClassName(), params,
                        parentNode.getLview(), threeForTwoNodes);
                subNodeIds.add(threeForTwoNode.getId());
            }
            if(!happyHourNodes.isEmpty()) {
                params.clear();
                params.putAll(parentNode.getParams());
                params.put("speType", AdsBanner.TYPE_SPE_HAPPYHOUR);
                Node happyHourNode = createNode("offers_happy_hour", parentNode.getType(), ResourceProvider.getStringForCurrentLocale(R.string.offers_category_happy_hour),
                        R.drawable.offers_category_happy_hour, parentNode.getActivityClassName(), params,
                        parentNode.getLview(), happyHourNodes);
                subNodeIds.add(happyHourNode.getId());
            }
            if(!newOfferNodes.isEmpty()) {
                params.clear();
                params.putAll(parentNode.getParams());
                params.put("speType", AdsBanner.TYPE_SPE_NEW_OFFER);
                Node newOfferNode = createNode("offers_new_offer", parentNode.getType(), ResourceProvider.getStringForCurrentLocale(R.string.offers_category_new),
                        R.drawable.offers_category_new, parentNode.getActivityClassName(), params,
                        parentNode.getLview(), newOfferNodes);
                subNodeIds.add(newOfferNode.getId());
            }

            //"all offers" means all child nodes of the parent node, not all ads in the db
            params.clear();
            params.putAll(parentNode.getParams());
            params.put("speType", AdsBanner.SPE_TYPE_ALL);

            // The "all" node is always added, even when no category matched, and lists every child
            // of the parent.
            Node allOffersNode = createNode("offers_all", parentNode.getType(), ResourceProvider.getStringForCurrentLocale(R.string.offers_category_all),
                    R.drawable.offers_category_all, parentNode.getActivityClassName(), params, parentNode.getLview(),
                    parentNode.getChildNodeIds());
            subNodeIds.add(allOffersNode.getId());

            offersNode.setChildNodeIds(subNodeIds);
            res = offersNode;
        } catch (Exception e) {
            Logger2.error("AGAdvertisementManager", "Exception!!!", e);
            res = null;
        }
        return res;
    }

    /**
     * Creates a node from the given data and inserts it
     * into the parentNodeMap of the DestinationDAO.
     *
     * @param id of the node
     * @param type of the node
     * @param name of the node
     * @param imageId label image
     * @param activityClassName name of activity type to display
     * @param params parameters
     * @param lview name of the lview
     * @param childNodeIds ids of subnodes
     * @return node with same data
     */
    public Node createNode(String id, String type, String name, int imageId, String activityClassName,
                            Map<String, Object> params, String lview, List<String> childNodeIds) {
        Node node = new Node();
        node.setId(id);
        node.setType(type);
        node.setName(name);
        node.setImageId(imageId);
        node.setActivityClassName(activityClassName);
        // The copy keeps the node's params independent of the caller's map, which createOffersNode
        // clears and refills.
        node.setParams(new HashMap<String, Object>(params));
        node.setLview(lview);
        node.setChildNodeIds(childNodeIds);

        DestinationDAO destinationDAO = AppData.getInstance().getDestination();
        // Registers the node under its id, replacing any node with the same id. When the DAO or
        // its map is absent, the node is returned without registration.
        if(destinationDAO != null && destinationDAO.getParentNodes() != null) {
            destinationDAO.getParentNodes().put(id, node);
        }

        return node;
    }



}
