/*
 * A stateless Function with three shared instances: b maps a PlatformDescriptor through
 * GtfsReader.p, c maps a Transfer through Transfers.c, and d converts an Instant to a
 * java.util.Date.
 */
package com.graphhopper.gtfs;

import java.time.Instant;
import java.util.Date;
import java.util.function.Function;

public final class t_2 implements java.util.function.Function{
public final int a;
public static final t_2 b = new t_2(0);
public static final t_2 c = new t_2(1);
public static final t_2 d = new t_2(2);
public t_2(int kind) {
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
    case 0: return GtfsReader.p((GtfsStorageI.PlatformDescriptor)input);
    case 1: return Transfers.c((com.conveyal.gtfs.model.Transfer)input);
    // Any kind above 1 reaches this branch; Date.from keeps millisecond precision, so any part of
    // the Instant below a millisecond is dropped.
    default: return Date.from((Instant)input);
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
