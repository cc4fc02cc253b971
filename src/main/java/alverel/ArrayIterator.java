/*
 * Walks a caller-supplied array upward from the public index, returning one element per next()
 * call and reading the array in place. The array is never copied, and removal is always refused.
 */
package alverel;

import java.util.Iterator;
import java.util.NoSuchElementException;

import alverel.source.ObjectSource;

import org.jetbrains.annotations.NotNull;

public final class ArrayIterator<T> implements Iterator<T>, ObjectSource {
  // -- Fields
  public int index;
  @NotNull
  public final T[] array;

  // -- Constructors
  public ArrayIterator(@NotNull T[] array) {
    this.array = array;
  }

  // -- Methods

  @Override
  public boolean hasNext() {
    return index < array.length;
  }

  @Override
  public T next() {
    try {
      return array[index++];
    } catch (ArrayIndexOutOfBoundsException e) {
      // array[index++] has already advanced index when the access fails, so this step pulls it
      // back to array.length and hasNext() stays false after a failed next().
      index = index - 1;
      throw new NoSuchElementException(e.getMessage());
    }
  }

  /**
   * Throws UnsupportedOperationException since this is a read-only iterator.
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException("Operation is not supported for read-only collection");
  }
}
