package com.oracle.glcm.patch.auto;

/**
 * The operation of a patching session.
 */
public enum OPatchAutoCommand {
    APPLY, ROLLBACK;

    public boolean isApply() {
        return this == APPLY;
    }

    public boolean isRollback() {
        return this == ROLLBACK;
    }
}
