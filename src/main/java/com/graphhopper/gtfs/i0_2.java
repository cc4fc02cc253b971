/*
 * A ToLongFunction that casts each input to Label and returns the captured setting's weight for
 * it, whatever the kind code.
 */
package com.graphhopper.gtfs;

public final class i0_2 implements java.util.function.ToLongFunction{
public final int a;
public final MultiCriteriaLabelSetting b;
public i0_2(MultiCriteriaLabelSetting setting, int kind) {
    this.a = kind;
    this.b = setting;
}
@Override public final long applyAsLong( Object input) {
    switch (a) {
    default: return b.weight((Label)input);
    }
}
}
