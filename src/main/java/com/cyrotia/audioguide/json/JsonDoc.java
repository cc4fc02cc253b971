/*
 * Holds one loaded content set as public mutable fields: POIs, nodes, routes, index documents,
 * hotel and destination info, media URL maps, ad data, weather, crowd info, and a database handle
 * with its password. The constructor only stores the references it receives, so maps passed in
 * stay shared with the caller, and any argument passed as null leaves its field null. The "2"
 * fields are the alternates that HotelInfoDocWrapper reads instead of the primary ones in partner
 * alter mode.
 */
package com.cyrotia.audioguide.json;

import android.database.sqlite.SQLiteDatabase;

import com.cyrotia.mtg.model.hotel.Node;
import com.cyrotia.mtg.model.json.AdsNodeTagIndexDoc;
import com.cyrotia.mtg.model.json.DestinationInfoDoc;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.json.MapClusterListDoc;
import com.cyrotia.mtg.model.json.NodeIndexDoc;
import com.cyrotia.mtg.model.json.PoiTagIndexDoc;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Meteo;
import com.cyrotia.mtg.model.mobile.Poi;
import com.cyrotia.mtg.model.mobile.Route;

import java.util.HashMap;
import java.util.Map;

public class JsonDoc {

    /**
     * The single constructor overwrites every initialized map with its argument, so these empty
     * HashMaps never survive construction.
     */
    public Map<String, Poi> pois = new HashMap<>();
    /**
     * HotelInfoDocWrapper uses this for the hotel location only when its flag is on and this map
     * is non-null.
     */
    public Map<String, Poi> pois2 = new HashMap<>();

    public Map<String, Node> nodes = new HashMap<>();
    public Map<String, Route> routes = new HashMap<>();
    public PoiTagIndexDoc poiTagIndexDoc = null;
    public DestinationInfoDoc destinationInfoDoc = null;
    /**
     * HotelInfoDocWrapper dereferences this without checks for push, questions and the setters, so
     * a wrapper over a document with null here fails there.
     */
    public HotelInfoDoc hotelInfoDoc = null;
    public HotelInfoDoc hotelInfoDoc2 = null;
    public HotelInfoDoc hotelInfoDoc3 = null;


    public MapArea mapArea = null;
    public NodeIndexDoc nodeIndexDoc = null;
    public String parentSpecialNodeId = null;
    public String jsonDbTimestamp;
    public Map<String, String> attachNameToDocId = new HashMap<>();

    /**
     * getHotelImage returns hotelImage2 instead when alter mode is on and it is non-null.
     */
    public String hotelImage;
    public String hotelImage2;



    public Map<String, String> mediaUrls = new HashMap<>();
    public Map<String, String> langMediaUrls = new HashMap<>();

    public Map<String, String> cityadsMediaUrls;

    public Map<String, AdsBannerContentDocWrapper> adsBannerContentObjects ;


    public AdsSettings adsSettings;
    public AdsNodeTagIndexDoc adsNodeTagIndexDoc;

    public Meteo meteo;

    public MapClusterListDoc crowdInfo;

    public Map<String, String> mediaAttributes;

    /**
     * This class neither opens nor closes the handle; it only holds the reference it was given.
     */
    public SQLiteDatabase mDatabase;
    public String dbFilePass;


    /**
     * The parameter order differs from the field order: the alternates (pois2, hotelInfoDoc2,
     * hotelImage2, hotelInfoDoc3) come last, after mDatabase and dbFilePass, so positional callers
     * must follow this order.
     */
    public JsonDoc(String jsonDbTimestamp, Map<String, Poi> pois, Map<String, Node> nodes, Map<String, Route> routes, PoiTagIndexDoc poiTagIndexDoc, DestinationInfoDoc destinationInfoDoc, HotelInfoDoc hotelInfoDoc, MapArea mapArea, NodeIndexDoc nodeIndexDoc, Map<String, String> attachNameToDocId, String parentSpecialNodeId, String hotelImage, Map<String, String> mediaUrls, Map<String, String> langMediaUrls, Map<String, AdsBannerContentDocWrapper> adsBannerContentObjects, AdsSettings adsSettings, Map<String, String> cityadsMediaUrls, AdsNodeTagIndexDoc adsNodeTagIndexDoc, Meteo meteo, MapClusterListDoc crowdInfo, Map<String, String> mediaAttributes, SQLiteDatabase mDatabase, String dbFilePass, Map<String, Poi> pois2, HotelInfoDoc hotelInfoDoc2, String hotelImage2, HotelInfoDoc hotelInfoDoc3) {

        this.jsonDbTimestamp = jsonDbTimestamp;
        this.pois = pois;
        this.nodes = nodes;
        this.routes = routes;
        this.poiTagIndexDoc = poiTagIndexDoc;
        this.destinationInfoDoc = destinationInfoDoc;
        this.hotelInfoDoc = hotelInfoDoc;
        this.mapArea = mapArea;
        this.nodeIndexDoc = nodeIndexDoc;
        this.attachNameToDocId = attachNameToDocId;
        this.parentSpecialNodeId = parentSpecialNodeId;
        this.hotelImage = hotelImage;
        this.mediaUrls = mediaUrls;
        this.langMediaUrls = langMediaUrls;
        this.cityadsMediaUrls = cityadsMediaUrls;
        this.adsBannerContentObjects = adsBannerContentObjects;
        this.adsSettings = adsSettings;
        this.adsNodeTagIndexDoc = adsNodeTagIndexDoc;
        this.meteo = meteo;
        this.crowdInfo = crowdInfo;
        this.mediaAttributes = mediaAttributes;
        this.mDatabase = mDatabase;
        this.dbFilePass = dbFilePass;
        this.pois2 = pois2;
        this.hotelInfoDoc2 = hotelInfoDoc2;
        this.hotelImage2 = hotelImage2;
        this.hotelInfoDoc3 = hotelInfoDoc3;
    }
}
