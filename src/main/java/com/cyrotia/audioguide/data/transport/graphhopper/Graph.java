package com.cyrotia.audioguide.data.transport.graphhopper;

import java.util.ArrayList;
import java.util.List;

/**
 * GraphHopper public transport response as parsed from JSON: the paths found, or an error code and
 * message when the request failed.
 */
public class Graph {
    public List<Path> paths = new ArrayList<>();
    public Integer code;
    public String message;

    public List<Path> getPaths() {
        return paths;
    }

    public Integer getCode() {
        return code;
    }
}
