/*
 * A stateless Function with three shared instances: b maps a PlatformDescriptor through
 * GtfsReader.j, c maps a Trip.Leg through TripFromLabel.n, and d converts an Instant to a
 * java.util.Date.
 */
package com.graphhopper.gtfs;

import com.graphhopper.Trip;

import java.time.Instant;
import java.util.Date;
import java.util.function.Function;

public final class u_2 implements java.util.function.Function{
   public final int a;
   public static final u_2 b = new u_2(0);
   public static final u_2 c = new u_2(1);
   public static final u_2 d = new u_2(2);
   public u_2(int kind) {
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
    * The kind fixed at construction picks the branch; a u_2 built with kind 5 behaves like d,
    * since every value above 1 reaches the default.
    */
   @Override public final Object apply(Object input) {
      switch (a) {
      case 0: return GtfsReader.j((com.graphhopper.gtfs.GtfsStorageI.PlatformDescriptor)input);
      case 1: return TripFromLabel.n((Trip.Leg)input);
      default: return Date.from((Instant)input);
      }
   }
    @Override public final Function compose(Function function) {
      switch (a) {
      case 0: return Function.super.compose(function);
      case 1: return Function.super.compose(function);
      default: return Function.super.compose(function);
      }
   }
}
