/*
 * Passes error messages with the caller's tag straight to Android's Log.e.
 */
package com.cn21.ued.apm.util;

import android.util.Log;

public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
