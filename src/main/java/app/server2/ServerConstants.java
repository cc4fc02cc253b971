/*
 * Holds defaultOptions as 0; its static block also references FailableFunctions, which loads that
 * class.
 */
package app.server2;

import java.util.concurrent.atomic.AtomicReference;

public final class ServerConstants {

   public static final int defaultOptions;

   static {
      defaultOptions = 0;
      new AtomicReference<>(FailableFunctions.doubleToIntOp);
   }
   
}
