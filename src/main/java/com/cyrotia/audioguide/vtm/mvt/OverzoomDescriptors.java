package com.cyrotia.audioguide.vtm.mvt;

import java.util.ArrayList;
import java.util.List;

/**
 * The overzoom descriptor file of the map server (overzoomDescriptor.json): for areas of the map,
 * the highest zoom level whose tiles exist; above it tiles are cut out of that level's tiles.
 */
public class OverzoomDescriptors {
    public int defaultOverzoom;
    public List<Descriptor> descriptors = new ArrayList<>();

    /** An area given by its tile range at one zoom level, and the highest zoom with real tiles. */
    public static class Descriptor {
        public int zoom;
        public int minX;
        public int maxX;
        public int minY;
        public int maxY;
        public int maxZoom;
    }
}
