/*
 * Provides one stateless object that implements four Commons Lang failable interfaces by
 * delegating to the library's no-op or identity functions, shared as five static instances. Each
 * method catches any Throwable and passes it to rethrow, which throws it unchanged without a
 * throws clause, so checked exceptions escape as they are.
 */
package app.server2;

import org.apache.commons.lang3.function.FailableDoubleToIntFunction;
import org.apache.commons.lang3.function.FailableIntUnaryOperator;
import org.apache.commons.lang3.function.FailableObjLongConsumer;
import org.apache.commons.lang3.function.FailableToLongBiFunction;

public final class FailableFunctions implements FailableDoubleToIntFunction, FailableIntUnaryOperator, FailableObjLongConsumer, FailableToLongBiFunction
{
   public static final FailableFunctions doubleToIntOp = new FailableFunctions();
   public static final FailableFunctions intUnaryOp = new FailableFunctions();
   public static final FailableFunctions objLongConsumerOp = new FailableFunctions();
   public static final FailableFunctions toLongBiFunctionOp = new FailableFunctions();
   public static final FailableFunctions intUnaryAltOp = new FailableFunctions();
   
   @Override
   public final void accept(final Object o, final long n) {
      try {
         FailableObjLongConsumer.nop().accept(o, n);
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }
   
   @Override
   public final FailableIntUnaryOperator andThen(final FailableIntUnaryOperator failableIntUnaryOperator) {
      return FailableIntUnaryOperator.super.andThen(failableIntUnaryOperator);
   }

   @Override
   public final int applyAsInt(final double n) {
      try {
         // nop() returns 0 for every input, so this always yields 0; for example, 3.7 gives 0.
         return FailableDoubleToIntFunction.nop().applyAsInt(n);
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Override
   public final int applyAsInt(final int n) {
      try {
         // identity() returns its argument, so 5 gives 5.
         return FailableIntUnaryOperator.identity().applyAsInt(n);
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }
   
   
   @Override
   public final long applyAsLong(final Object o, final Object o2) {
      try {
         return FailableToLongBiFunction.nop().applyAsLong(o, o2);
      }
      catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Override
   public final FailableIntUnaryOperator compose(final FailableIntUnaryOperator failableIntUnaryOperator) {
      return FailableIntUnaryOperator.super.compose(failableIntUnaryOperator);
   }
   
   // rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // T is inferred as RuntimeException at call sites, so the compiler accepts the unchecked
      // cast and the caller needs no throws clause. The declared return type only lets callers
      // write throw rethrow(t), so their branch ends there.
      throw (T) t;
   }
}
