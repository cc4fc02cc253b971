package com.graphhopper.gtfs;

import com.graphhopper.isochrone.algorithm.JTSTriangulator;
import com.graphhopper.isochrone.algorithm.ShortestPathTree;

import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

public final class r1_2 implements java.util.function.Consumer{
public final int a;
public final Object b;
public final Object c;
public final Object e;
public final java.util.Collection d;
/**
 * Kind 0; the string goes to e and the second list to d, which is where accept reads them.
 */
public r1_2(Transfers first, java.util.List second, String third, java.util.List fourth) {
    this.a = 0;
    this.b = first;
    this.c = second;
    this.e = third;
    this.d = fourth;
}
/**
 * Kind 1; the collection is stored in d and the QueryGraph in e, matching the argument order
 * accept uses.
 */
public r1_2(ToDoubleFunction first,com.graphhopper.storage.NodeAccess  second,java.util.Collection fourth, com.graphhopper.routing.querygraph.QueryGraph third) {
this.a = 1;
this.b = first;
this.c = second;
this.d = fourth;
this.e = third;
}
@Override public final void accept(Object item) {
    switch (a) {
    case 0:  Transfers.h((Transfers)b, (java.util.List)c, (String)e, (java.util.List)d, (String)item); return;
    default: JTSTriangulator.a((ToDoubleFunction)b, (com.graphhopper.storage.NodeAccess)c, d, (com.graphhopper.routing.querygraph.QueryGraph)e, (ShortestPathTree.IsoLabel)item); return;
    }
}
@Override public final java.util.function.Consumer andThen(Consumer consumer) {
    switch (a) {
    case 0: return Consumer.super.andThen(consumer);
    default: return Consumer.super.andThen(consumer);
    }
}
}
