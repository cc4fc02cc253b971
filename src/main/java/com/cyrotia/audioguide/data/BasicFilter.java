package com.cyrotia.audioguide.data;

import com.cyrotia.mtg.model.hotel.ActivityClassName;

import java.util.HashMap;
import java.util.Map;

/**
 * Common part of the filters: the settings given, the screen chosen and the extras collected.
 */
public abstract class BasicFilter implements IFilter {
    protected Map<String, Object> inputParams = new HashMap<>();
    protected Map<String, Object> params = new HashMap<>();
    protected String activityToStart;

    public BasicFilter() {
    }

    @Override
    public String getActivityToStart() {
        return activityToStart;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The class name ActivityClassName holds under the given link name (e.g. "POI_GRID"); an
     * unknown name is taken as the class name itself.
     */
    protected String getActivityByName(String name) {
        if (name == null) {
            return null;
        }
        try {
            Object value = ActivityClassName.class.getField(name).get(null);
            return value != null ? value.toString() : name;
        } catch (Exception e) {
            return name;
        }
    }
}
