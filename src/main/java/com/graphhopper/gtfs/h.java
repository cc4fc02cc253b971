/*
 * A BiConsumer that captures a GtfsReader, a ZoneId, an int and one more object, and forwards each
 * (first, second) pair together with that state to GtfsReader.o or GtfsReader.k; the constructor
 * used decides which.
 */
package com.graphhopper.gtfs;

import java.time.ZoneId;
import java.util.function.BiConsumer;

public final class h implements java.util.function.BiConsumer{
public final int a;
public final GtfsReader b;
public final ZoneId d;
public final int c;
public final Object e;
/**
 * Sets kind 0, so accept expects a PlatformDescriptor first and a NavigableMap second, with the
 * Stop kept in e.
 */
public h( GtfsReader reader, ZoneId zone, int index, com.conveyal.gtfs.model.Stop stop) {
    this.a = 0;
    this.b = reader;
    this.d = zone;
    this.c = index;
    this.e = stop;
}
/**
 * Sets kind 1; here e holds the map, and accept expects two Integer values.
 */
public h(GtfsReader reader, java.util.NavigableMap map, int index,ZoneId zone) {
    this.a = 1;
    this.b = reader;
    this.e = map;
    this.c = index;
    this.d = zone;
}
@Override public final void accept(Object first, Object second) {
    switch (a) {
    case 0: GtfsReader.o(b, d, c, (com.conveyal.gtfs.model.Stop)e, (com.graphhopper.gtfs.GtfsStorageI.PlatformDescriptor)first, (java.util.NavigableMap)second); return;
    default: GtfsReader.k(b, (java.util.NavigableMap)e, c, d, (Integer)first, (Integer)second); return;
    }
}
 @Override public final java.util.function.BiConsumer andThen(BiConsumer consumer) {
    switch (a) {
    case 0: return BiConsumer.super.andThen(consumer);
    default: return BiConsumer.super.andThen(consumer);
    }
}
}
