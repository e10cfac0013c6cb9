/*
 * Keeps a list of DownloadInfo records and runs at most MAX_DOWNLOAD_NUM of them at once as
 * DownloadTask objects, tracked by key in downLoadTaskMap and counted by downLoadingNum. A record
 * becomes eligible to start when its state is 0. Each task gets a listener that, on pause, error
 * or success, removes the task, lowers the count and starts the next eligible record. Pause,
 * resume and restart change record states by key, or for all records when the key is empty, and
 * each change is pushed to the registered BatchDownloadListeners with the whole list.
 */
package com.zenvaro.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenvaro.download.bean.DownloadInfo;
import com.zenvaro.download.inter.BatchDownloadListener;
import com.zenvaro.download.inter.DownloadListener;
import com.zenvaro.download.inter.IDownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载管理类，用于批量下载管理
 */
public class DownloaderManger {
    private List<DownloadInfo> downloadInfos = new ArrayList<>();  //管理的下载的任务列表
    private List<BatchDownloadListener> batchDownloadListeners = new ArrayList<>();   //下载监听列表
    private Map<String, IDownloadTask> downLoadTaskMap = new HashMap<>();  //当前正在下载的任务map
    private Context context;

    /**
     * Rises when a task starts and falls in startDownloadNext, so it matches the map size as long
     * as each task ends with one pause, error or success callback.
     */
    private int downLoadingNum = 0;  //当前下载中的任务数量
    private int MAX_DOWNLOAD_NUM = 2;  //下载最大的数量 默认设置为两个并发
    private static DownloaderManger manger;
    private boolean showLog;


    private DownloaderManger(Context context) {
        this.context = context;
    }

    /**
     * 添加下载狀態監聽
     */
    public void addDownloadListener(BatchDownloadListener batchDownloadListener) {
        batchDownloadListeners.add(batchDownloadListener);
    }

    /**
     * 移除下载狀態監聽
     */
    public void removeDownloadListener(BatchDownloadListener batchDownloadListener) {
        batchDownloadListeners.remove(batchDownloadListener);
    }

    /**
     * 获取下载管理实例
     */
    public static DownloaderManger getInstance(Context context) {

        synchronized (DownloaderManger.class) {
            if (manger == null) {
                synchronized (DownloaderManger.class) {
                    if (manger == null) {
                        // Holds the application context so the singleton does not keep an Activity
                        // alive.
                        manger = new DownloaderManger(context.getApplicationContext());
                    }
                }
            }
        }
        return manger;
    }

    /**
     * 添加批量的任务
     *
     * @param downloadInfo
     */
    public void addTask(DownloadInfo downloadInfo) {
        // Duplicates are judged by DownloadInfo.equals, so re-adding the same record only triggers
        // another start attempt.
        if (!downloadInfos.contains(downloadInfo))
            downloadInfos.add(downloadInfo);
        startDownload(false);
    }

    /**
     * 开始下载
     */
    public void startDownload(String key) {
        // Resumes paused records (state 2) by moving them to state 0 and filling free slots; an
        // empty key resumes every paused record, while a key stops after its first match. With
        // both slots busy, a resumed record waits at state 0 until a task ends.
        for (DownloadInfo downloadInfo : downloadInfos) {//任务挨个开始
            if (downloadInfo.getDownloadState() == 2) {
                if (TextUtils.isEmpty(key) || key.equals(downloadInfo.getKey())) {
                    downloadInfo.setDownloadState(0);
                    startDownload(false);
                    if (!TextUtils.isEmpty(key)) {
                        break;
                    }
                }
            }
        }
        notifyDownloadState();
    }

    /**
     * 开始下载
     */
    private void startDownload(boolean restart) {
        // Scans in list order and starts each state-0 record that has no task in the map until the
        // slots are full. For example, with one task running and the limit at 2, only the first
        // waiting record starts.
        if (downLoadingNum < MAX_DOWNLOAD_NUM) {
            for (DownloadInfo downloadInfo : downloadInfos) {
                // 任务的旧线程尚未结束时不再新建任务，以免两个线程写同一个文件
                if (downloadInfo.getDownloadState() == 0 && !downLoadTaskMap.containsKey(downloadInfo.getKey())) {
                    downLoadingNum++;
                    log("新建下载任务--->" + downloadInfo.getFilePath() + "当前下载线程个数--->" + downLoadingNum);
                    IDownloadTask downloadTask = new DownloadTask(context, downloadInfo, createDownloadListener(downloadInfo.getKey()));
                    downloadTask.showLog(showLog);
                    if (restart) {
                        downloadTask.restartDownload();
                    } else {
                        downloadTask.startDownload();
                    }
                    downLoadTaskMap.put(downloadInfo.getKey(), downloadTask);
                    if (downLoadingNum >= MAX_DOWNLOAD_NUM) {
                        break;
                    }
                }
            }
        }
    }

    private DownloadListener createDownloadListener(final String key) {
        return new DownloadListener() {
            @Override
            public void onProgress(int totalSize, int downloadProgress) {
                // Percent is downloaded bytes over total times 100; for example, 2048 of 8192 logs
                // 25.
                log(key + "------progress-->" + (int) (1.0f * downloadProgress / totalSize * 100));
                notifyDownloadState();
            }

            @Override
            public void onPause() {
                log("reStartDownload---------end--pause-->");
                startDownloadNext(key);
            }

            @Override
            public void onError(int errorCode, String msg) {
                log("reStartDownload---------end--error-->");
                startDownloadNext(key);
            }

            @Override
            public void onSuccess(String path) {
                log("reStartDownload---------end--suc-->");
                startDownloadNext(key);
            }
        };
    }

    /**
     * Each end of a task frees its slot here and then refills it, which is what moves the queue
     * forward.
     */
    private void startDownloadNext(String key) {
        downLoadTaskMap.remove(key);
        downLoadingNum--;
        notifyDownloadState();
        startDownload(false);
    }

    private void notifyDownloadState() {
        for (BatchDownloadListener batchDownloadListener : batchDownloadListeners) {
            batchDownloadListener.onDownloadState(downloadInfos);
        }
    }

    /**
     * 重新开始下载
     */
    public void restartDownload(String key) {
        // An empty key matches every record but is skipped at once, so only a named key acts. A
        // running task for that key is asked to cancel; otherwise a record not in state 1 is set
        // to 0 and started with restart.
        for (DownloadInfo downloadInfo : downloadInfos) {
            if (TextUtils.isEmpty(key) || key.equals(downloadInfo.getKey())) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                if (downLoadTaskMap.containsKey(key)) {
                    log("restartDownload---------旧的任务停止--");
                    downLoadTaskMap.get(key).cancelDownload();
                    if (!TextUtils.isEmpty(key)) {
                        break;
                    }
                } else {
                    if (downloadInfo.getDownloadState() != 1) {
                        log("restartDownload---------新开任务----" + downLoadingNum);
                        downloadInfo.setDownloadState(0);
                        startDownload(true);
                    }
                }
            }
        }
        notifyDownloadState();
    }

    /**
     * 全部开始
     */
    public void startDownloadAll() {
        startDownload(null);
    }

    /**
     * 暂停下载
     */
    public void pauseDownload(String key) {
        // Sets state 2 on matching records that are not complete (state 3); waiting records at
        // state 0 move to 2 as well, so startDownload passes them over until they are resumed.
        for (DownloadInfo downloadInfo : downloadInfos) {
            if (downloadInfo.getDownloadState() != 3) {
                if (TextUtils.isEmpty(key) || key.equals(downloadInfo.getKey())) {
                    downloadInfo.setDownloadState(2);
                    if (!TextUtils.isEmpty(key)) {
                        break;
                    }
                }
            }
        }
        notifyDownloadState();
    }

    /**
     * 暂停全部下载
     */
    public void pauseAllDownload() {
        pauseDownload(null);
    }

    private void log(String info) {
        if (showLog) {
            Log.e("Download", info);
        }
    }

    /**
     * 是否输出日志
     *
     * @param show
     */
    public void showLog(boolean show) {
        showLog = show;
    }

}
