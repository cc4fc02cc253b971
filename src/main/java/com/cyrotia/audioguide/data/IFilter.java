package com.cyrotia.audioguide.data;

import java.util.Map;

/**
 * Turns the link settings of a node (activity, filters, params) into the screen to open and the
 * extras to open it with.
 */
public interface IFilter {
    void apply(Map<String, Object> modeSettings);

    String getActivityToStart();

    Map<String, Object> getParams();
}
