package validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Boolean Constraint validator.
 *
 */
public final class BooleanConstraintValidator
    implements ConstraintValidator<BooleanConstraint, Boolean> {
  @Override
  public boolean isValid(Boolean value, ConstraintValidatorContext context) {
    // null is left to @NotNull
    return value == null || value;
  }
}
