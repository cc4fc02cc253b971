/*
 * Turns a set of bean-validation violations into readable messages.
 */
package validation;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.ConstraintViolation;

/**
 * Utilities to process a set of ConstraintViolation
 *
 */
public final class ValidationMessages {
  public static <T> String formatViolation(ConstraintViolation<T> violation) {
    if (violation.getConstraintDescriptor().getAnnotation() instanceof BooleanConstraint) {
      return violation.getMessage();
    }
    // Other constraints get the property path as a prefix, so a path "age" with message "must be
    // positive" gives "age must be positive".
    return String.format("%s %s", violation.getPropertyPath(),
            violation.getMessage());
  }

  public static <T> Collection<String> collectMessages(Set<ConstraintViolation<T>> constraintViolations) {
    // The TreeSet sorts the messages alphabetically and merges identical ones. An empty input set
    // yields an empty collection.
    Collection<String> messages = new TreeSet<String>();
    for (ConstraintViolation<T> constraintViolation : constraintViolations) {
      messages.add(formatViolation(constraintViolation));
    }
    return messages;
  }
}
