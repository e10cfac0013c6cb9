package com.zenvaro.download.inter;

public interface IDownloadTask {

    /**
     * 开始下载
     */
    void startDownload();

    /**
     * 暂停下载
     */
    void pauseDownload();

    /**
     * 取消下载
     */
    void cancelDownload();

    /**
     * 重新开始下载
     */
    void restartDownload();

    /**
     * 下载进度
     */
    int getProgress();

    /**
     * 打印log日志
     * @param isShow 是否显示log
     */
    void showLog(boolean isShow);

}
