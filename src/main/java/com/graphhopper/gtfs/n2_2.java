/*
 * A stateless Predicate with two shared instances: b tests a Label.Transition through
 * TripFromLabel.s, and c tests a Trip.Leg through TripFromLabel.m.
 */
package com.graphhopper.gtfs;

import java.util.function.Predicate;

public final class n2_2 implements java.util.function.Predicate{
public final int a;
public static final n2_2 b = new n2_2(0);
public static final n2_2 c = new n2_2(1);
public n2_2(int kind) {
    this.a = kind;
}
/**
 * Composition defers to the Predicate defaults for both kinds; for example b.negate() returns the
 * opposite of TripFromLabel.s for each transition.
 */
@Override public final java.util.function.Predicate and(Predicate other) {
    switch (a) {
    case 0: return Predicate.super.and(other);
    default: return Predicate.super.and(other);
    }
}
@Override public final java.util.function.Predicate negate() {
    switch (a) {
    case 0: return Predicate.super.negate();
    default: return Predicate.super.negate();
    }
}
@Override public final java.util.function.Predicate or(Predicate other) {
    switch (a) {
    case 0: return Predicate.super.or(other);
    default: return Predicate.super.or(other);
    }
}
/**
 * Kinds above 1 also reach the default branch, so any instance built with such a kind behaves like
 * c.
 */
@Override public final boolean test(Object input) {
    switch (a) {
    case 0: return TripFromLabel.s((Label.Transition)input);
    default: return TripFromLabel.m((com.graphhopper.Trip.Leg)input);
    }
}

}
