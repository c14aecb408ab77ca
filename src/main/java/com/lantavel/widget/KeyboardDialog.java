/*
 * A dialog keypad that builds its text digit by digit and reports to an InputListener: each
 * accepted digit or delete sends the new length through onCharCount, and keyOk sends the text
 * through onInputEncrypted, hashed when encode is true. The layout and its twelve key views are
 * found by name in the package that PackageHelper returns, so the layout must define every key id.
 * maxLength starts at 0, so setMaxLength must be called before any digit is accepted.
 */
package com.lantavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * A digit keyboard in a dialog, with the keys key0 to key9, keyDel and keyOk. With encode set, keyOk
 * reports Base64 of SHA-256 of the typed text instead of the text.
 */
public class KeyboardDialog extends Dialog {
    /**
     * This flag is read when keyOk is pressed, so changing it after construction still takes
     * effect.
     */
    public boolean encode;
    private final InputListener listener;
    private final String packageName;
    private final StringBuilder typed = new StringBuilder();
    private int maxLength;

    public KeyboardDialog(Context context, InputListener listener, String layoutName) {
        super(context);
        this.listener = listener;
        this.packageName = PackageHelper.getAppPackageName(context);
        setContentView(context.getResources().getIdentifier(layoutName, "layout", packageName));
        for (int i = 0; i < 10; i++) {
            String digit = String.valueOf(i);
            onKey("key" + i, () -> {
                // A digit past maxLength is dropped without a report.
                if (typed.length() < maxLength) {
                    typed.append(digit);
                    listener.onCharCount(typed.length());
                }
            });
        }
        onKey("keyDel", () -> {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
            }
            // This reports even when nothing was deleted, so an empty field reports 0.
            listener.onCharCount(typed.length());
        });
        // After keyOk the typed text is not cleared and the dialog stays open.
        onKey("keyOk", () -> listener.onInputEncrypted(encode ? sha256Base64(typed.toString()) : typed.toString()));
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * The view of this dialog's layout whose id has the given name, or null.
     */
    public View getViewByName(String name) {
        int id = getContext().getResources().getIdentifier(name, "id", packageName);
        // getIdentifier gives 0 for an unknown name, which is returned as null.
        return id == 0 ? null : findViewById(id);
    }

    private void onKey(String name, Runnable action) {
        // A name missing from the layout makes getViewByName return null, so this throws during
        // construction.
        getViewByName(name).setOnClickListener(v -> action.run());
    }

    private static String sha256Base64(String text) {
        try {
            // The digest is 32 bytes, so the result is always 44 Base64 characters ending in "=".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
