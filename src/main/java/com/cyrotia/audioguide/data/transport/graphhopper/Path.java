package com.cyrotia.audioguide.data.transport.graphhopper;

import java.util.ArrayList;
import java.util.List;

/**
 * One way found by GraphHopper: its legs, its distance in metres and its time in milliseconds.
 */
public class Path {
    public List<Leg> legs = new ArrayList<>();
    public double distance;
    public long time;

    public List<Leg> getLegs() {
        return legs;
    }
}
