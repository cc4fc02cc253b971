/*
 * Chooses the reflection factory once, at class load. It instantiates the named implementation
 * reflectively and falls back to a plain ReflectionFactory when that class is missing, not
 * castable or not instantiable.
 */
package alverel;

import alverel.reflect.KClass;

/**
 * Internal utility class to work with reflection.
 */
public final class ReflectionSupport {

  public static final ReflectionFactory reflectionFactory;

  /**
   * An empty array of KClass representations.
   */
  public static final KClass[] emptyKClasses;

  static {
    // impl stays null on any of the caught failures, and that is what selects the fallback below.
    ReflectionFactory impl = null;
    try {
      impl = (ReflectionFactory)Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
    } catch (ClassCastException | ClassNotFoundException | InstantiationException |
        IllegalAccessException ignored) { }

    reflectionFactory = impl == null ? new ReflectionFactory() : impl;
    emptyKClasses = new KClass[0];
  }

}
