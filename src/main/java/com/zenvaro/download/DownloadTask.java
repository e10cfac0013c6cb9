/*
 * Controls one download described by a DownloadInfo, running the transfer on a DownloadThread and
 * keeping its record in a store reached through DownloadInfoManager. The constructor copies any
 * saved position and length into the given info, or inserts a new record, so a later startDownload
 * can resume from the saved point. Start, restart, pause and cancel all act on the current thread.
 * Restart, and a start made while a stopped thread is still running, wait for that thread's end
 * callback before creating a new thread.
 */
package com.zenvaro.download;

import android.content.Context;
import android.util.Log;

import com.zenvaro.download.bean.DownloadInfo;
import com.zenvaro.download.db.DownloadInfoManager;
import com.zenvaro.download.inter.DownloadListener;
import com.zenvaro.download.inter.IDownloadTask;

import java.io.File;

public class DownloadTask implements IDownloadTask {
    private DownloadThread downloadThread;
    private Context context;
    private DownloadInfo downloadInfo;
    private DownloadListener listener;
    private DownloadInfoManager downloadManager;
    private boolean showLog;

    public DownloadTask(Context context, DownloadInfo downloadInfo, DownloadListener listener) {
        this.context = context;
        downloadManager = DownloadInfoManager.getInstance(context);
        this.listener = listener;
        // A stored record's position and length replace those on the caller's info object, which
        // is changed in place rather than replaced.
        DownloadInfo data = downloadManager.queryData(downloadInfo);
        this.downloadInfo = downloadInfo;
        if (data != null) {
            downloadInfo.setCurrentPos(data.getCurrentPos());
            downloadInfo.setLength(data.getLength());
        } else {
            downloadManager.insertData(downloadInfo);
        }
    }

    @Override
    public void startDownload() {
        // A new thread is created whenever none is running, so an ended thread is never started
        // again.
        if (downloadThread == null || !downloadThread.isDownloadIng()) {
            downloadThread = new DownloadThread(context, downloadInfo, listener);
            downloadThread.showLog(showLog);
            downloadThread.start();
        } else if (downloadInfo.getDownloadState() == 2) {
            // A paused or cancelled thread that has not ended yet: start once it has, so that two
            // threads never write the same file.
            downloadThread.setOnDownloadEndListener(() -> {
                downloadThread = null;
                startDownload();
            });
        }
    }

    @Override
    public void restartDownload() {
        if (downloadThread != null && downloadThread.isDownloadIng()) {
            downloadThread.cancelDownload();
            downloadThread.setOnDownloadEndListener(new DownloadThread.OnDownloadEndListener() {
                @Override
                public void onDownloadEnd() {
                    downloadThread = null;
                    startDownload();
                }
            });
        } else {
            // When no thread is running, the stored record, the in-memory position and length, and
            // the file on disk are all cleared, so the download begins from byte 0.
            downloadManager.resetData(downloadInfo);
            downloadInfo.setCurrentPos(0);
            downloadInfo.setLength(0);
            new File(downloadInfo.getFilePath()).delete();
            startDownload();
        }
    }

    @Override
    public void cancelDownload() {
        // Clearing the end listener drops any start queued by startDownload or restartDownload, so
        // the stopped thread does not launch another one.
        if (downloadThread != null) {
            downloadThread.cancelDownload();
            downloadThread.setOnDownloadEndListener(null);
        }
    }

    @Override
    public void pauseDownload() {
        if (downloadThread != null) {
            // As with cancel, any queued start is dropped.
            downloadThread.pauseDownload();
            downloadThread.setOnDownloadEndListener(null);
        }
    }

    private void log(String content) {
        if (showLog) {
            Log.e("Download", content);
        }
    }

    @Override
    public void showLog(boolean showLog) {
        // The setting is kept here as well, so a thread created later in startDownload gets the
        // same value.
        this.showLog = showLog;
        if (downloadThread != null) {
            downloadThread.showLog(showLog);
        }
    }

    @Override
    public int getProgress() {
        if (downloadInfo != null && downloadInfo.getLength() != 0) {
            // Example: 250 of 1000 gives 0.25 * 100 = 25. The float math avoids integer division
            // to 0, and the cast truncates, so 999 of 1000 reports 99.
            return (int) (downloadInfo.getCurrentPos() * 1.0f / downloadInfo.getLength() * 100);
        } else {
            // A length of 0, as after a reset, reports 0 instead of dividing by zero.
            return 0;
        }
    }
}
