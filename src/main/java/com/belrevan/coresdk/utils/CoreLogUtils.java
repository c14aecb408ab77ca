/*
 * Writes every log line under the Android tag "UniKey", prefixed with the caller's tag. An input
 * map is printed through its toString, so any value to hide must be replaced in the map first.
 */
package com.belrevan.coresdk.utils;

import android.util.Log;

import java.util.Map;

public final class CoreLogUtils {
    private static final String TAG = "UniKey";

    /**
     * Names the method that is depth frames above this one, as "SimpleClassName.method".
     */
    public static String getClassMethodName(Class<?> clazz, int depth) {
        // Frame 0 is this method, so depth 1 names its caller.
        return clazz.getSimpleName() + "." + new Throwable().getStackTrace()[depth].getMethodName();
    }

    public static void logInfoInput(String tag, Map<String, Object> input) {
        Log.i(TAG, tag + " input: " + input);
    }

    public static void logInfoOutput(String tag, String output) {
        Log.i(TAG, tag + " output: " + output);
    }

    public static void logErrorOutput(String tag, Exception e) {
        Log.e(TAG, tag + " error: " + e.getMessage(), e);
    }
}
