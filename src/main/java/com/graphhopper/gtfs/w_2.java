/*
 * A stateless Function with three shared instances: b maps a String through GtfsReader.C, c maps a
 * Label.EdgeLabel through TripFromLabel.k, and d reads the trip update from a realtime FeedEntity.
 */
package com.graphhopper.gtfs;

import java.util.function.Function;

public final class w_2 implements java.util.function.Function{
public final int a;
public static final w_2 b = new w_2(0);
public static final w_2 c = new w_2(1);
public static final w_2 d = new w_2(2);
public w_2(int kind) {
    this.a = kind;
}
@Override public final java.util.function.Function andThen(Function function) {
    switch (a) {
    case 0: return Function.super.andThen(function);
    case 1: return Function.super.andThen(function);
    default: return Function.super.andThen(function);
    }
}
@Override public final Object apply(Object input) {
    switch (a) {
    case 0: return GtfsReader.C((String)input);
    case 1: return TripFromLabel.k((Label.EdgeLabel)input);
    // Protocol Buffers message getters return a default instance rather than null when a field is
    // unset, so an entity without a trip update still yields a non-null, empty TripUpdate.
    default: return ((com.google.transit.realtime.GtfsRealtime.FeedEntity)input).getTripUpdate();
    }
}
@Override public final java.util.function.Function compose(Function function) {
    switch (a) {
    case 0: return Function.super.compose(function);
    case 1: return Function.super.compose(function);
    default: return Function.super.compose(function);
    }
}
}
