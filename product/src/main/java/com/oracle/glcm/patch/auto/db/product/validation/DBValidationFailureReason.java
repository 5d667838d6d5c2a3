/*
 * Fixed failure reasons of the database checks, each carrying the text that
 * ValidationResult.toString prints in place of the result's own message.
 */
package com.oracle.glcm.patch.auto.db.product.validation;

public enum DBValidationFailureReason {
    INCONSISTENT_PATCHING_MODE("Another node recorded a patch of this operation in the opposite patching mode."
            + " Use the same mode, rolling or non-rolling, on every node."),
    REMOTE_DB_RUNNING_IN_NONROLLING("A database of the home is still running on another node."
            + " Stop it on every node before non-rolling patching.");

    private final String message;

    DBValidationFailureReason(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
