/*
 * Reports whether a network is available, using the download thread's connectivity check.
 */
package com.zenvaro.utils;

import android.content.Context;

import com.zenvaro.download.DownloadThread;

public class NetWorkUtils {
    /**
     * 是否有可用的网络
     */
    public static boolean isNetworkAvailable(Context context) {
        return DownloadThread.isNetworkConnect(context);
    }
}
