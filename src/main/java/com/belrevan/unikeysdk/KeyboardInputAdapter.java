/*
 * Forwards keyboard widget events to the caller's OnInputDoneCallBack and does nothing when no
 * callback was given.
 */
package com.belrevan.unikeysdk;

import com.lantavel.widget.InputListener;

final class KeyboardInputAdapter implements InputListener {
    final PasswordKeyboard keyboard;
    final OnInputDoneCallBack callback;

    KeyboardInputAdapter(PasswordKeyboard keyboard, OnInputDoneCallBack callback) {
        this.keyboard = keyboard;
        this.callback = callback;
    }

    @Override
    public final void onInputEncrypted(String encrypted) {
        if (this.callback != null) {
            if (encrypted != null) {
                // Each '+' becomes %2B, so "a+b" is delivered as "a%2Bb" and can go into a
                // URL-encoded parameter without the '+' being read as a space; a null value is
                // passed on as null.
                encrypted = encrypted.replace("+", "%2B");
            }

            this.callback.getInputEncrypted(encrypted);
        }
    }

    @Override
    public final void onCharCount(int count) {
        if (this.callback != null) {
            this.callback.getCharNum(count);
        }

    }
}
