/*
 * Carries one of six fixed codes. All of them have the high bit set, so getCode returns negative
 * ints that differ only in their low bits, 0 to 5.
 */
package com.belrevan.coresdk;

/**
 * A failure of a Core call: an error code and a message.
 */
public class CoreException extends Exception {
    public static final int PARAM_ERROR = 0x80010000;
    public static final int NOT_INIT = 0x80010001;
    public static final int NO_PLUGIN = 0x80010002;
    public static final int SERVER_ERROR = 0x80010003;
    public static final int CRYPTO_ERROR = 0x80010004;
    public static final int APP_INFO_ERROR = 0x80010005;

    private final int code;

    public CoreException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
