/*
 * Wraps a widget KeyboardDialog whose maximum length and encode flag are set at construction.
 * show, hide and isShow go straight to the dialog. Typed input reaches the caller's callback
 * through a KeyboardInputAdapter.
 */
package com.belrevan.unikeysdk;

import android.content.Context;
import android.view.WindowManager;

import com.lantavel.widget.KeyboardDialog;

public class PasswordKeyboard {
    private KeyboardDialog dialog;

    PasswordKeyboard(final Context context, OnInputDoneCallBack onInputDoneCallBack,
                     final int length, final boolean isEncode, String layoutName) {
        // The adapter is built before the dialog because the dialog needs it as its listener from
        // the start.
        KeyboardInputAdapter inputListener = new KeyboardInputAdapter(this, onInputDoneCallBack);
        dialog = new KeyboardDialog(context, inputListener, layoutName);
        dialog.setMaxLength(length);
        dialog.encode = isEncode;
        // FLAG_NOT_FOCUSABLE keeps key input focus off the dialog window, so focus stays with the
        // window behind it while the keyboard is open.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * 显示键盘
     */
    public void show() {
        dialog.show();
    }

    /**
     * 判断键盘是否显示
     *
     * @return true-显示，false-不显示
     */
    public boolean isShow() {
        return dialog.isShowing();
    }

    /**
     * 隐藏键盘
     */
    public void hide() {
        dialog.dismiss();
    }

    /**
     * 获取键盘中的视图
     *
     * @param viewId 视图ID
     * @return viewId 对应的视图，viewId 为空时返回 null
     */
    public Object getView(String viewId) {
        // A null or empty id returns null without querying the dialog.
        if (viewId == null || viewId.equals("")) {
            return null;
        }
        return dialog.getViewByName(viewId);
    }
}
