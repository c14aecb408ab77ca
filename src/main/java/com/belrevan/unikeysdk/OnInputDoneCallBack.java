/*
 * getCharNum receives the typed length after each key, and getInputEncrypted receives the
 * confirmed text.
 */
package com.belrevan.unikeysdk;

/**
 * What the password keyboard reports to the app.
 */
public interface OnInputDoneCallBack {
    void getInputEncrypted(String encrypted);

    void getCharNum(int count);
}
