/*
 * A stateless Function with five shared instances, b through f for kinds 0 to 4: kind 0 maps a
 * String through GtfsReader.h, kind 1 a Label.Transition through TripFromLabel.d, kind 2 a
 * realtime FeedMessage through RealtimeFeed.e, kind 3 a Transfer through Transfers.d, and kind 4
 * converts an Instant to a java.util.Date.
 */
package com.graphhopper.gtfs;

import java.time.Instant;
import java.util.Date;
import java.util.function.Function;

public final class x implements java.util.function.Function{
public final int a;
public static final x b = new x(0);
public static final x c = new x(1);
public static final x d = new x(2);
public static final x e = new x(3);
public static final x f = new x(4);
public x(int kind) {
    this.a = kind;
}
/**
 * Every kind returns the Function default, so f.andThen(g) first builds the Date and then applies
 * g to it.
 */
@Override public final java.util.function.Function andThen(Function function) {
    switch (a) {
    case 0: return Function.super.andThen(function);
    case 1: return Function.super.andThen(function);
    case 2: return Function.super.andThen(function);
    case 3: return Function.super.andThen(function);
    default: return Function.super.andThen(function);
    }
}

@Override public final Object apply(Object input) {
    switch (a) {
    case 0: return GtfsReader.h((String)input);
    case 1: return TripFromLabel.d((Label.Transition)input);
    case 2: return RealtimeFeed.e((com.google.transit.realtime.GtfsRealtime.FeedMessage)input); 
    case 3: return Transfers.d((com.conveyal.gtfs.model.Transfer)input); 
    default: return Date.from((Instant)input);
    }
}

@Override public final java.util.function.Function compose(Function function) {
    switch (a) {
    case 0: return Function.super.compose(function);
    case 1: return Function.super.compose(function);
    case 2: return Function.super.compose(function);
    case 3: return Function.super.compose(function);
    default: return Function.super.compose(function);
    }
}
}
