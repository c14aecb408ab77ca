/*
 * Shared null check: null gives PARAM_ERROR, while empty strings and all other values pass.
 */
package com.belrevan.coresdk;

public final class Utils {
    public static void paramNotNullCheck(Object param) throws CoreException {
        if (param == null) {
            throw new CoreException(CoreException.PARAM_ERROR, "parameter must not be null");
        }
    }
}
