package validation;

import javax.validation.ConstraintValidator;

/**
 * Boolean Constraint validator.
 *
 */
public final class BooleanConstraintValidator
    implements ConstraintValidator<BooleanConstraint, Boolean> {
}
