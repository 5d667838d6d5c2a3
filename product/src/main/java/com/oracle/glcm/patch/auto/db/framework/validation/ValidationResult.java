/*
 * One outcome of a check: a status with either a known failure reason or a free message, and
 * toString prints whichever applies after the status.
 */
package com.oracle.glcm.patch.auto.db.framework.validation;

import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;

public class ValidationResult {

    public enum ValidationStatus {
        SUCCESS, FAILED
    }

    private final ValidationStatus status;
    private final DBValidationFailureReason reason;
    private final String message;

    public ValidationResult(ValidationStatus status, DBValidationFailureReason reason, String message) {
        this.status = status;
        this.reason = reason;
        this.message = message;
    }

    public ValidationStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // A non-null reason wins over the message, so a FAILED result with
        // INCONSISTENT_PATCHING_MODE reads "FAILED: Another node recorded a patch…" whatever
        // message was passed.
        return status + ": " + (reason != null ? reason.getMessage() : message);
    }
}
