/*
 * Selects ad banners from the shared AdsManager list and hands their campaign ids to the next
 * screen. apply stores the mode settings as inputParams and builds FilterParameters from their
 * "filters" and "params" entries. It keeps each banner that passes filterAdv and puts the list of
 * ids into params under "advList", then picks the activity to start. A banner passes when its type
 * is a substring of the "type" parameter and, if any tags are given, one of its tag keys starts
 * with one of them.
 */
package com.cyrotia.audioguide.data;

import app.ads.AdsBanner;
import app.ads.AdsManager;

import com.cyrotia.mtg.model.hotel.FilterParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdvFilter extends BasicFilter{

    private static final String TAG = AdvFilter.class.getSimpleName();

    public AdvFilter() {
        super();
    }

    private boolean filterAdv(AdsBanner element,
                              FilterParameters filter) {

        boolean result = true;

        // An empty tag list skips the tag test, so only the type test decides.
        if (!filter.getTags().isEmpty()) {
            result = result && filterByTag(element, filter);
        }

        // Banners without a type, or filters without a "type" parameter, never match
        if (filter.getParams().containsKey("type") && element.type != null) {
            String searchType = filter.getParams().get("type");
            // This is a substring test, not an equality test: a "type" value of "hotel,city"
            // accepts a banner whose type is "city".
            result = result && searchType.contains(element.type);
        } else {
            result = false;
        }
        return result;
    }

    private boolean filterByTag(AdsBanner element, FilterParameters filter) {
        boolean result = false;
        for (String tagFilter : filter.getTags()) {
            // A null tag list is replaced on the shared banner itself by an empty list, so that
            // banner can never match a tag.
            if (element.tagKeys == null){
                element.tagKeys = new ArrayList<>();
            }
            for (String tag : element.tagKeys) {
                // This is a prefix match: the filter tag "food" matches the tag key "food_cafe".
                if (tag.startsWith(tagFilter)) {
                    return true;
                }
            }

        }
        return result;
    }

    private ArrayList<String> getFilteredList() {
        ArrayList<String> filteredItemsObjid = new ArrayList<>();

        List<AdsBanner> items = AdsManager.getInstance().ads;

        FilterParameters filterParameters = new FilterParameters();
        // The values are cast without checks, so a "filters" value that is not a List fails here
        // with a ClassCastException.
        if (inputParams.containsKey("filters")) {
            filterParameters.setTags((List<String>) inputParams.get("filters"));
        }
        if (inputParams.containsKey("params")) {
            filterParameters.setParams((Map<String, String>) inputParams.get("params"));
        }

        for (AdsBanner item : items) {
            if (filterAdv(item, filterParameters)) {
                filteredItemsObjid.add(item.campaignId);
            }
        }

        return filteredItemsObjid;
    }



    @Override
    public void apply(Map<String, Object> modeSettings) {
        inputParams = modeSettings;
        // getFilteredList reads inputParams, so inputParams must be assigned first.
        params.put("advList", getFilteredList());

        if (this.inputParams.containsKey("activity")) {
            this.activityToStart =
                    getActivityByName((String) this.inputParams.get("activity"));
        } else {
            this.activityToStart = ".hotels.HotelInfoAdvertisementsGridActivity";
        }
    }
}
