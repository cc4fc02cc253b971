/*
 * A stateless Predicate with shared instances b and c: b tests a Label.Transition through
 * PtRouterImpl.RequestHandler.d, and c tests a Transfer through Transfers.m.
 */
package com.graphhopper.gtfs;

import java.util.function.Predicate;

public final class s0 implements java.util.function.Predicate{
public final int a;
public static final s0 b = new s0(0);
public static final s0 c = new s0(1);
public s0(int kind) {
    this.a = kind;
}
/**
 * and, negate and or use the interface defaults for either kind, so a combined predicate calls
 * test here for each part in order.
 */
@Override public final java.util.function.Predicate and(Predicate other) {
    switch (a) {
    case 0: return Predicate.super.and(other);
    default: return Predicate.super.and(other);
    }
}

@Override public final java.util.function.Predicate negate()  {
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
    case 0: return PtRouterImpl.RequestHandler.d((Label.Transition)input);
    default: return Transfers.m((com.conveyal.gtfs.model.Transfer)input);
    }
}

}
