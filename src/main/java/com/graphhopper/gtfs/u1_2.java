/*
 * A stateless Function with two shared instances: b passes a Transfer to Transfers.i, and c turns
 * an Instant into a java.util.Date.
 */
package com.graphhopper.gtfs;

import java.time.Instant;
import java.util.Date;
import java.util.function.Function;

public final class u1_2 implements Function{
   public final int a;
   public static final u1_2 b = new u1_2(0);
   public static final u1_2 c = new u1_2(1);
   public u1_2(int kind) {
      this.a = kind;
   }
   @Override public final Function andThen(Function function) {
      switch (a) {
      case 0: return Function.super.andThen(function);
      default: return Function.super.andThen(function);
      }
   }
   @Override public final Object apply(Object input) {
      switch (a) {
      case 0: return Transfers.i((com.conveyal.gtfs.model.Transfer)input);
      // Date.from throws IllegalArgumentException when the Instant lies too far from the epoch for
      // a long millisecond count.
      default: return Date.from((Instant)input);
      }
   }
   @Override public final java.util.function.Function compose(Function function) {
      switch (a) {
      case 0: return Function.super.compose(function);
      default: return Function.super.compose(function);
      }
   }
}
