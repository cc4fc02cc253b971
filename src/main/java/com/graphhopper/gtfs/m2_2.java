/*
 * A stateless Predicate with two shared instances: b (kind 0) tests a Label.Transition through
 * TripFromLabel.e, and c (kind 1) tests a Trip.Leg through TripFromLabel.q.
 */
package com.graphhopper.gtfs;

import java.util.function.Predicate;

public final class m2_2 implements java.util.function.Predicate{
public final int a;
public static final m2_2 b = new m2_2(0);
public static final m2_2 c = new m2_2(1);
public m2_2(int kind) {
    this.a = kind;
}
 /**
  * and, negate and or all defer to the Predicate defaults, so combined predicates call the test
  * method below with the usual short-circuiting.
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
@Override public final boolean test(Object input) {
    switch (a) {
    case 0: return TripFromLabel.e((Label.Transition)input);
    default: return TripFromLabel.q((com.graphhopper.Trip.Leg)input);
    }
}
}
