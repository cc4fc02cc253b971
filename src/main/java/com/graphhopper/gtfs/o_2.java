/*
 * A Function carrying two captured objects chosen by kind: for kind 0 they are a GtfsReader and a
 * Stop, and each Integer input goes to GtfsReader.e; otherwise they are a Trip and a ZoneId, and
 * each StopTimeUpdate input goes to RealtimeFeed.p.
 */
package com.graphhopper.gtfs;

import java.time.ZoneId;
import java.util.function.Function;

public final class o_2 implements java.util.function.Function{
public final int a;
public final Object b;
public final Object c;
public o_2(Object first, Object second, int kind) {
    this.a = kind;
    this.b = first;
    this.c = second;
}

@Override public final java.util.function.Function andThen(Function function) {
    switch (a) {
    case 0: return Function.super.andThen(function);
    default: return Function.super.andThen(function);
    }
}
@Override public final Object apply(Object input) {
    switch (a) {
    case 0: return GtfsReader.e((GtfsReader)b, (com.conveyal.gtfs.model.Stop)c, (Integer)input);
    default: return RealtimeFeed.p((com.conveyal.gtfs.model.Trip)b, (ZoneId)c, (com.google.transit.realtime.GtfsRealtime.TripUpdate.StopTimeUpdate)input);
    }
}
@Override public final java.util.function.Function compose(Function function) {
    switch (a) {
    case 0: return Function.super.compose(function);
    default: return Function.super.compose(function);
    }
}
}
