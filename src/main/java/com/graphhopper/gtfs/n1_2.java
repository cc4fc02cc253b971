/*
 * A stateless Function with shared instances b and c: b maps a VirtualEdgeIteratorState through
 * RealtimeFeed$1.a, and c maps a Trip.Leg through TripFromLabel.h.
 */
package com.graphhopper.gtfs;

import com.graphhopper.routing.querygraph.VirtualEdgeIteratorState;

import java.util.function.Function;

public final class n1_2 implements java.util.function.Function{
public final int a;
public static final n1_2 b = new n1_2(0);
public static final n1_2 c = new n1_2(1);

public n1_2(int kind) {
    this.a = kind;
}
@Override public final java.util.function.Function andThen(Function function) {
    switch (a) {
    case 0: return Function.super.andThen(function);
    default: return Function.super.andThen(function);
    }
}

/**
 * The input is cast without a check, so handing one instance the other's input type raises
 * ClassCastException.
 */
@Override public final Object apply(Object input) {
    switch (a) {
    case 0: return RealtimeFeed$1.a((VirtualEdgeIteratorState)input);
    default: return TripFromLabel.h((com.graphhopper.Trip.Leg)input);
    }
}
@Override public final java.util.function.Function compose(Function function) {
    switch (a) {
    case 0: return Function.super.compose(function);
    default: return Function.super.compose(function);
    }
}
}
