package com.oracle.cie.common.util;

public class StringUtil {

    /**
     * Whether the text is null or empty, after trimming it when trim is set.
     */
    public static boolean isNullOrEmpty(String text, boolean trim) {
        return text == null || (trim ? text.trim() : text).isEmpty();
    }
}
