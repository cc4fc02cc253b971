package com.cyrotia.audioguide.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filter of POI screens: the link's tag filters go to the extra "filters", its parameters are
 * copied as they are, and the screen is the link's activity (the POI grid when none is named).
 */
public class PoiFilter extends BasicFilter {

    public PoiFilter() {
        super();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void apply(Map<String, Object> modeSettings) {
        inputParams = modeSettings;
        if (inputParams.get("params") instanceof Map) {
            params.putAll((Map<String, Object>) inputParams.get("params"));
        }
        if (inputParams.get("filters") instanceof List) {
            params.put("filters", new ArrayList<>((List<String>) inputParams.get("filters")));
        }
        if (inputParams.containsKey("activity") && inputParams.get("activity") != null) {
            activityToStart = getActivityByName(String.valueOf(inputParams.get("activity")));
        } else {
            activityToStart = getActivityByName("POI_GRID");
        }
    }
}
