package app.server2;

import ib.d0_2;
import ib.m0_2;
import ib.s0;
import ib.t_2;

import org.apache.commons.lang3.function.FailableDoubleToIntFunction;
import org.apache.commons.lang3.function.FailableIntUnaryOperator;
import org.apache.commons.lang3.function.FailableObjLongConsumer;
import org.apache.commons.lang3.function.FailableToLongBiFunction;

/**
 * One class implements four failable interfaces. Each method delegates and rethrows any Throwable
 * unchanged, and the static instances differ only in name.
 */
public final class FailableFunctions implements FailableDoubleToIntFunction, FailableIntUnaryOperator, FailableObjLongConsumer, FailableToLongBiFunction
{
   public static final FailableFunctions doubleToIntOp = new FailableFunctions();
   public static final FailableFunctions intUnaryOp = new FailableFunctions();
   public static final FailableFunctions objLongConsumerOp = new FailableFunctions();
   public static final FailableFunctions toLongBiFunctionOp = new FailableFunctions();
   /**
    * Behaves exactly like intUnaryOp.
    */
   public static final FailableFunctions intUnaryAltOp = new FailableFunctions();
   
   @Override
   public final void accept(final Object o, final long n) {
      try {
         m0_2.a(o, n);
      }
      catch (Throwable t) {
         // Checked exceptions pass through without wrapping; rethrow never returns, and the throw
         // only satisfies the compiler.
         throw rethrow(t);
      }
   }
   
   @Override
   public final FailableIntUnaryOperator andThen(final FailableIntUnaryOperator failableIntUnaryOperator) {
      return d0_2.a(this, failableIntUnaryOperator);
   }

   @Override
   public final int applyAsInt(final double n) {
      try {
         return t_2.a(n);
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Override
   public final int applyAsInt(final int n) {
      try {
         return d0_2.g(n);
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }
   
   
   @Override
   public final long applyAsLong(final Object o, final Object o2) {
      try {
         return s0.a(o, o2);
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Override
   public final FailableIntUnaryOperator compose(final FailableIntUnaryOperator failableIntUnaryOperator) {
      return d0_2.b(this, failableIntUnaryOperator);
   }
   
   // rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }
}
