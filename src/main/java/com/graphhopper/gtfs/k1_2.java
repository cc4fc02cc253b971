/*
 * A stateless Function with three shared instances, one per kind code, each mapping its input
 * through a different static method: kind 0 through RealtimeFeed.n, kind 1 through Transfers.p,
 * and any other kind through WrapperGraph.b.
 */
package com.graphhopper.gtfs;

import java.util.function.Function;

public final class k1_2 implements java.util.function.Function{
/**
 * No instance holds state beyond its kind, so these shared instances can be reused instead of
 * constructing new ones.
 */
public static final k1_2 b = new k1_2(0);
public static final k1_2 c = new k1_2(1);
public static final k1_2 d = new k1_2(2);
public final int a;
public k1_2(int kind) {
    this.a = kind;
}
/**
 * Every branch returns the interface default, so composing behaves the same for each kind.
 */
@Override public final java.util.function.Function andThen(Function function) {
    switch (a) {
    case 0: return Function.super.andThen(function);
    case 1: return Function.super.andThen(function);
    default: return Function.super.andThen(function);
    }
}
@Override public final Object apply(Object input) {
    switch (a) {
    case 0: return RealtimeFeed.n((com.google.transit.realtime.GtfsRealtime.FeedEntity)input);
    case 1: return Transfers.p((com.conveyal.gtfs.model.StopTime)input);
    default: return WrapperGraph.b((com.carrotsearch.hppc.cursors.ObjectCursor)input);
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
