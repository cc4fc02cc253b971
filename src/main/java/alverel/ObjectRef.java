package alverel;

import java.io.Serializable;

/**
 * An object ref for Object.
 */
public final class ObjectRef<T> implements Serializable {
  public T element;

  @Override
  public String toString() {
    T old = element;
    // Gives "null" while element is unset.
    return String.valueOf(old);
  }
}
