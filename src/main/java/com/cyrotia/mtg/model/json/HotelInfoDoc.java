/*
 * Plain holder of public fields for JSON parsing, with no behavior: a parser writes them directly
 * and callers read them. Apart from overwriteDestinationColor, which starts true, every field
 * starts at Java's default of null or false until set.
 */
package com.cyrotia.mtg.model.json;

import com.cyrotia.mtg.model.hotel.HotelInfo;
import com.cyrotia.mtg.model.misc.RegionLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for json parsing.
 * 
 */
public class HotelInfoDoc {

    public String destinationId;
    /**
     * Typed Object[] rather than the String[] that HotelInfo uses for its logo, so entries need a
     * cast when copied across.
     */
    public Object[] logo;
    public Map<String,int[]> logoDimensions;
    public boolean pushEnabled;
    public String startPageCustomNodeId;
    public String rootPageCustomNodeId;
    public String mapNodeImage;
    public String startpageViewType;
    public String startpageImageSize;
    public String showSecondCondition;

    public HotelInfo hotelInfo;

    public Set<String> hiddenNodes; 
    
    public boolean overwriteDestinationColor = true;
    
    public Set<String> allHiddenNodes;
    public String shareWithNodeId;
    public Set<String> nodesFiltersBlackSet;
    
    public List<String> languages;
    
    
    public String 		name;
    public RegionLocation region;
    
    public Map<String,Object> params;
    
    public Set<String> allHiddenPois;
    public Set<String> allHiddenAds;
    
    public List<String> routeIds;
}
