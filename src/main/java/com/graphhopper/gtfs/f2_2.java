/*
 * A Consumer bound to one target object that hands each item to a handler picked by the kind code
 * given at construction: kind 0 passes a Label.Transition and the target list to TripFromLabel.i,
 * and kind 1 adds a StopTime to the target ArrayList.
 */
package com.graphhopper.gtfs;

import java.util.function.Consumer;

public final class f2_2 implements java.util.function.Consumer{
public final int a;
public final Object b;
public f2_2(Object target, int kind) {
    this.a = kind;
    this.b = target;
}
@Override public final void accept(Object item) {
    switch (a) {
    case 0: TripFromLabel.i((java.util.List)b, (Label.Transition)item); return;
    case 1: ((java.util.ArrayList)b).add((com.conveyal.gtfs.model.StopTime)item); return;
    // Every kind other than 0 or 1 lands here, so b must then be a MultiCriteriaLabelSetting and
    // each item a Label.
    default: MultiCriteriaLabelSetting.c((MultiCriteriaLabelSetting)b, (Label)item); return;
    }
}
 @Override public final java.util.function.Consumer andThen(Consumer consumer) {
    switch (a) {
    case 0: return Consumer.super.andThen(consumer);
    case 1: return Consumer.super.andThen(consumer);
    default: return Consumer.super.andThen(consumer);
    }
}
}
