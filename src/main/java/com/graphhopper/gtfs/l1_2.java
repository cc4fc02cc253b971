/*
 * A stateless Function whose four shared instances select by kind code: kind 0 reads the trip
 * update from a realtime FeedEntity, kind 1 forwards a Transfer to Transfers.f, and kinds 2 and 3
 * both convert an Instant to a java.util.Date.
 */
package com.graphhopper.gtfs;

import java.time.Instant;
import java.util.Date;
import java.util.function.Function;

public final class l1_2 implements java.util.function.Function{
public final int a;
public static final l1_2 b = new l1_2(0);
public static final l1_2 c = new l1_2(1);
public static final l1_2 d = new l1_2(2);
public static final l1_2 e = new l1_2(3);
public l1_2(int kind) {
    this.a = kind;
}
@Override public final java.util.function.Function andThen(Function f1) {
    switch (a) {
    case 0:return Function.super.andThen(f1);
    case 1: return Function.super.andThen(f1);
    case 2: return Function.super.andThen(f1);
    default: return Function.super.andThen(f1);
    }
}
@Override public final Object apply(Object input) {
    switch (a) {
    case 0: return ((com.google.transit.realtime.GtfsRealtime.FeedEntity)input).getTripUpdate();
    case 1: return Transfers.f((com.conveyal.gtfs.model.Transfer )input);
    // Kinds 2 and 3 give the same result; Date.from throws IllegalArgumentException when the
    // Instant lies too far from the epoch to fit a long count of milliseconds.
    case 2: return Date.from((Instant)input);
    default: return Date.from((Instant)input);
    }
}
@Override public final java.util.function.Function compose(Function f1) {
    switch (a) {
    case 0: return Function.super.compose(f1);
    case 1: return Function.super.compose(f1);
    case 2: return Function.super.compose(f1);
    default: return Function.super.compose(f1);
    }
}
}
