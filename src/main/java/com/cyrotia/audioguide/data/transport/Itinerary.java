package com.cyrotia.audioguide.data.transport;

import java.util.ArrayList;
import java.util.List;

/**
 * One way from start to end made of legs. Times are epoch milliseconds, the duration is in
 * seconds.
 */
public class Itinerary {
    public long duration;
    public long startTime;
    public long endTime;
    public List<Leg> legs = new ArrayList<>();

    public long getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<Leg> getLegs() {
        return legs;
    }
}
