/*
 * Writes error logs only after initDebug has found the app debuggable; until initDebug runs,
 * nothing is logged.
 */
package com.zenvaro.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * 日志工具：只在可调试的构建里输出
 */
public class AppLog {
    private static final String TAG = "AppLog";
    private static boolean debug = false;

    public static void initDebug(Context context) {
        // Reads the manifest's debuggable flag, so builds without it log nothing.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }
}
