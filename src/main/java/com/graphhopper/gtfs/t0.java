package com.graphhopper.gtfs;

public final class t0 implements java.util.function.ToDoubleFunction{
   /**
    * Single shared instance. It maps a response path to its time, widened to double for
    * comparison.
    */
   public static final t0 a = new t0();
   @Override public final double applyAsDouble(Object input) {
      return ((com.graphhopper.ResponsePath)input).getTime();
   }
}
