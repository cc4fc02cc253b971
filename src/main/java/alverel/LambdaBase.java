/*
 * Gives lambda classes an arity and a toString that shows the first generic interface with the
 * "kotlin.jvm.functions." prefix removed.
 */
package alverel;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for synthetic classes for lambdas and anonymous object expressions.
 */
public abstract class LambdaBase<R> implements Serializable {
  private final int arity;

  public LambdaBase(int arity) {
    this.arity = arity;
  }

  public int getArity() {
    return arity;
  }

  @NotNull
  @Override public String toString() {
    Type[] intf = getClass().getGenericInterfaces();
    // The subclass must implement at least one interface, or this indexing throws.
    String target = intf[0].toString();
    String ktfuncItf = "kotlin.jvm.functions.";
    if (target.startsWith(ktfuncItf)) {
      target = target.substring(ktfuncItf.length());
    }
    return target;
  }
}
