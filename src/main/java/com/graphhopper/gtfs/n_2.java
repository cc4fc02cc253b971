/*
 * A Function carrying one captured object and a kind code: kind 0 treats that object as a
 * GtfsReader and maps each TripWithStopTimes through GtfsReader.a, while any other kind treats it
 * as a GTFSFeed and maps each Trip.Stop through TripFromLabel.g.
 */
package com.graphhopper.gtfs;

import java.util.function.Function;

public final class n_2 implements java.util.function.Function{
public final int a;
public final Object b;
public n_2(Object source, int kind) {
    this.a = kind;
    this.b = source;
}
@Override public final java.util.function.Function andThen(Function function) {
    switch (a) {
    case 0: return Function.super.andThen(function);
    default: return Function.super.andThen(function);
    }
}
@Override public final Object apply(Object input) {
    switch (a) {
    case 0: return GtfsReader.a((GtfsReader)b, (GtfsReader.TripWithStopTimes)input);
    default: return TripFromLabel.g((com.conveyal.gtfs.GTFSFeed)b, (com.graphhopper.Trip.Stop)input);
    }
}
@Override public final java.util.function.Function compose(Function function) {
    switch (a) {
    case 0: return Function.super.compose(function);
    default: return Function.super.compose(function);
    }
}
}
