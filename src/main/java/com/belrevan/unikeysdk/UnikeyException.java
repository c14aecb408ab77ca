/*
 * Only the code and message carry over; the wrapped exception's stack trace does not.
 */
package com.belrevan.unikeysdk;

import com.belrevan.coresdk.CoreException;

public class UnikeyException extends CoreException {
    public UnikeyException(CoreException e) {
        super(e.getCode(), e.getMessage());
    }

    public UnikeyException(int code, String message) {
        super(code, message);
    }
}
