/*
 * Holds one download's file path, URL and MD5, which never change, and its length, position and
 * state, which download threads update. The volatile fields let a value written on one thread be
 * seen on the others.
 */
package com.zenvaro.download.bean;

import android.text.TextUtils;

/**
 * 下载文件信息
 */
public class DownloadInfo {
    private final String filePath;
    private final String url;
    private final String md5;
    private volatile int length;
    private volatile int currentPos;
    /**
     * 0 等待 1 下载中 2 暂停 3 完成 4 失败
     */
    private volatile int downloadState = 0;

    public DownloadInfo(String filePath, String url, String md5) {
        this.filePath = filePath;
        this.url = url;
        this.md5 = md5;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    /**
     * key唯一性 md5(无md5时为url) 和 filePath
     */
    public String getKey() {
        // A null or empty md5 falls back to url, so two records with the same MD5 and path share a
        // key even when their URLs differ.
        return (TextUtils.isEmpty(md5) ? url : md5) + filePath;
    }
}
