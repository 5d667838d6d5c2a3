/*
 * Collects the results of one validator in the order they were added; an empty list means the
 * check passed, as IValidator states.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

import java.util.ArrayList;
import java.util.List;

public class MultipleValidationResult {
    private final List<ValidationResult> validationResults = new ArrayList<ValidationResult>();

    public void addValidationResult(ValidationResult result) {
        validationResults.add(result);
    }

    public List<ValidationResult> getValidationResults() {
        return validationResults;
    }
}
