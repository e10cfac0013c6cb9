/*
 * A mutable holder for a newer version's details: name, package URL, MD5, update notes and whether
 * the update is forced. Each field keeps its Java default (null, 0 or false) until it is set.
 * versionCode and apkSize have setters but no getters, so nothing in this class reads them back.
 */
package com.zenvaro.download.bean;

/**
 * 新版本信息
 */
public class VersionInfo {
    private int versionCode;
    private String versionName;
    private String apkUrl;
    private String md5;
    private String updateInfo;
    private boolean forcedUpdate;
    /**
     * Kept as text, not a number, so it holds whatever size string is set.
     */
    private String apkSize;

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    public boolean isForcedUpdate() {
        return forcedUpdate;
    }

    public void setForcedUpdate(boolean forcedUpdate) {
        this.forcedUpdate = forcedUpdate;
    }

    public void setApkSize(String apkSize) {
        this.apkSize = apkSize;
    }
}
