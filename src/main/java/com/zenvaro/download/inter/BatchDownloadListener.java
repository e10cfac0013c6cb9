/*
 * Callback that reports the state of a batch of downloads as a list of DownloadInfo objects.
 */
package com.zenvaro.download.inter;

import com.zenvaro.download.bean.DownloadInfo;

import java.util.List;

public interface BatchDownloadListener {
    /**
     * 批量下载状态
     * @param downloadInfoList 文件列表
     */
    void onDownloadState(List<DownloadInfo> downloadInfoList);
}
