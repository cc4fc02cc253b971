/*
 * Casts a value to Map, but first refuses any ObjectSource, such as ArrayIterator, even one that
 * is also a Map.
 */
package alverel;

import java.util.Map;

import alverel.source.ObjectSource;
import util.ArgumentChecks;

public final class Casts {
  public static Map asMutableMap(Object self) {
    if (self instanceof ObjectSource) {
      String from = self.getClass().getName();
      String to = "kotlin.collections.MutableMap";
      // Both failure paths trim the stack trace against the Casts class name before rethrowing.
      ClassCastException e = new ClassCastException(from + " cannot be cast to " + to);
      ArgumentChecks.sanitizeStackTrace(e, Casts.class.getName());
      throw e;
    }
    try {
      return (Map)self;
    } catch (ClassCastException e) {
      ArgumentChecks.sanitizeStackTrace(e, Casts.class.getName());
      throw e;
    }
  }
}
