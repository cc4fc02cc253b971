/*
 * A Consumer bound to one target: kind 0 passes each Label.Transition with the target list to
 * TripFromLabel.o, and any other kind passes each VirtualEdgeIteratorState with the target
 * WrapperGraph to WrapperGraph.a.
 */
package com.graphhopper.gtfs;

import com.graphhopper.routing.querygraph.VirtualEdgeIteratorState;

import java.util.function.Consumer;

public final class z1_2 implements java.util.function.Consumer{
public final int a;
public final Object b;
public z1_2(Object target, int kind) {
    this.a = kind;
    this.b = target;
}
@Override public final void accept(Object item) {
    switch (a) {
    case 0: TripFromLabel.o((java.util.List)b, (Label.Transition)item); return;
    default: WrapperGraph.a((WrapperGraph)b, (VirtualEdgeIteratorState)item); return;
    }
}
 @Override public final java.util.function.Consumer andThen(Consumer consumer) {
    switch (a) {
    case 0: return Consumer.super.andThen(consumer);
    default: return Consumer.super.andThen(consumer);
    }
}
}
