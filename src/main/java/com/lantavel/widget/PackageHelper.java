/*
 * Returns the application's package name from the given Android Context.
 */
package com.lantavel.widget;

import android.content.Context;

public final class PackageHelper {

    static String getAppPackageName(Context context) {
        return context.getPackageName();
    }
}
