package com.oracle.glcm.patch.auto.credential;

/**
 * Credentials to run a command as another user. A null credential runs it with the rights of this
 * process.
 */
public class Credential {
}
