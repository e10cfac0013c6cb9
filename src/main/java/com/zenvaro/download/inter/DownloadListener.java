/*
 * Callback contract for one download: an error with one of four integer type codes and a message,
 * a pause, progress as a max and current value, and success with the file path.
 */
package com.zenvaro.download.inter;

public interface DownloadListener {
    /** 网络异常 */
    int ERROR_NETWORK = 0;
    /** 文件长度异常 */
    int ERROR_LENGTH = 1;
    /** sdcard存在问题 */
    int ERROR_SDCARD = 2;
    /** 文件存在不明异常 */
    int ERROR_UNKNOWN = 3;

    /**
     * 下载错误回调
     */
    void onError(int type, String msg);

    /**
     * 下载暂停
     */
    void onPause();

    /**
     * 进度
     */
    void onProgress(int max, int progress);

    /**
     * 下载成功
     */
    void onSuccess(String path);
}
