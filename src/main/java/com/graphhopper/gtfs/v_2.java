/*
 * A stateless Function with three shared instances: b maps a String through GtfsReader.c, c maps a
 * PlatformDescriptor through GtfsReader.q, and d converts an Instant to a java.util.Date.
 */
package com.graphhopper.gtfs;

import java.time.Instant;
import java.util.Date;
import java.util.function.Function;

public final class v_2 implements Function{
public final int a;
public static final v_2 b = new v_2(0);
public static final v_2 c = new v_2(1);
public static final v_2 d = new v_2(2);
public v_2(int kind) {
    this.a = kind;
}
@Override public final Function andThen(Function function) {
    switch (a) {
    case 0: return Function.super.andThen(function);
    case 1: return Function.super.andThen(function);
    default: return Function.super.andThen(function);
    }
}
/**
 * The input casts are unchecked at compile time, so handing d a String or b an Instant fails with
 * ClassCastException at run time.
 */
@Override public final Object apply(Object input) {
    switch (a) {
    case 0: return GtfsReader.c((String)input);
    case 1: return GtfsReader.q((GtfsStorageI.PlatformDescriptor)input);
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
