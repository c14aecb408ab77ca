/*
 * Callback contract for the keyboard widget: finished encrypted input and the current count of
 * typed characters.
 */
package com.lantavel.widget;

public interface InputListener {
    /*
     * 密文输入完成
     */
    void onInputEncrypted(String encrypted);

    /*
     * 输入明文的个数
     */
    void onCharCount(int count);
}
