package com.cyrotia.audioguide.json;

import app.ads.AdsBanner;

import com.cyrotia.audioguide.data.sqllite.DestinationDAO;
import com.cyrotia.mtg.model.hotel.HotelInfo;
import com.cyrotia.mtg.model.json.DestinationInfoDoc;
import com.cyrotia.mtg.model.json.HotelInfoDoc;
import com.cyrotia.mtg.model.json.NodeIndexDoc;
import com.cyrotia.mtg.model.misc.AdsNodeTagIndex;
import com.cyrotia.mtg.model.misc.PoiTagIndex;
import com.cyrotia.mtg.model.mobile.MapArea;
import com.cyrotia.mtg.model.mobile.Meteo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded content: the destination (city) read from its content database, the hotel's info
 * and the media URL maps of both (file name -> URL prefix), as JsonRequestHelper fills it.
 */
public class AppDataContainer {

    /** The ads of the loaded content. */
    public static class AdsDAO {
        private final List<AdsBanner> advertisements = new ArrayList<>();

        public List<AdsBanner> getAllAdvertisements() {
            return new ArrayList<>(advertisements);
        }

        public void setAdvertisements(List<AdsBanner> ads) {
            advertisements.clear();
            if (ads != null) {
                advertisements.addAll(ads);
            }
        }
    }

    public DestinationDAO destination;
    public HotelInfo hotelInfo;
    public HotelInfoDoc hotelInfoDoc;
    public DestinationInfoDoc destinationInfoDoc;
    public NodeIndexDoc nodeIndexDoc;
    public MapArea mapArea;
    public Meteo meteo;
    public AdsDAO adsDAO;
    public PoiTagIndex poiTagIndex;
    public AdsNodeTagIndex adsNodeTagIndex;

    public Map<String, String> hotelMediaUrls = new HashMap<>();
    public Map<String, String> cityMediaUrls = new HashMap<>();
    public Map<String, String> hotelLangMediaUrls = new HashMap<>();
    public Map<String, String> cityLangMediaUrls = new HashMap<>();
    public Map<String, String> cityadsMediaUrls = new HashMap<>();
    public Map<String, String> mediaAttributes = new HashMap<>();

    /** Beacon name -> ids of the items shown for it. */
    public Map<String, List<String>> beaconItems = new HashMap<>();
    public long beaconInterval;
    public boolean backgroundMusic;

    public boolean isAlterModeForPartner;
    public String cityDbTimestamp;
    public String hotelDbTimestamp;
}
