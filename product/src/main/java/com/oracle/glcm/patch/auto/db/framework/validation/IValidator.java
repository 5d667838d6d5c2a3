package com.oracle.glcm.patch.auto.db.framework.validation;

/**
 * A check that runs before patching. An empty result has passed.
 */
public interface IValidator {
    MultipleValidationResult validate(ValidationParam params);
}
