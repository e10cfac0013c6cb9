/*
 * Downloads one file over HTTP on its own thread, resuming from the byte position saved in a
 * DownloadInfo and saving progress through DownloadInfoManager after each chunk. run first checks
 * the file on disk. A missing or empty file restarts at zero, and a complete file whose MD5
 * matches (or has no MD5) is reported as done at once. Otherwise the total length comes from the
 * DownloadInfo or from up to three probe requests, then download streams bytes into a
 * RandomAccessFile at the resume offset. Every outcome goes out as a Message to handler, which
 * calls the DownloadListener and then the OnDownloadEndListener; pauseDownload and cancelDownload
 * only change state that the copy loop checks between chunks.
 */
package com.zenvaro.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvaro.download.bean.DownloadInfo;
import com.zenvaro.download.db.DownloadInfoManager;
import com.zenvaro.download.inter.DownloadListener;
import com.zenvaro.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
    /**
     * Caps getLengthTimes at three probe attempts over the whole life of this thread, because
     * retry_length_num is only ever incremented.
     */
    private final int MAX_RETRY_NUM = 3;               //失败重试最大次数
    private int retry_length_num = 0;
    /**
     * Set by cancelDownload; the copy loop and getLengthTimes read it between steps, and a true
     * value makes the loop delete the file and reset the saved record instead of just pausing.
     */
    private boolean cancel = false;                   //是否取消下载
    /**
     * Starts true and turns false only inside handler, when a success, error or pause message is
     * handled, so it reflects delivered results rather than the worker's exact progress.
     */
    private boolean isDownloadIng = true; //标注当前是否正在下载，提供给外部调用

    private boolean showLog;
    /**
     * Message codes for handler: progress carries total and current bytes in arg1 and arg2, error
     * carries its code in arg1 and its text in obj, success carries the file path in obj.
     */
    private final int MSG_PROGRESS = 0x123;            //更新下载进度
    private final int MSG_PAUSE = 0x124;               //下载暂停
    private final int MSG_SUCCESS = 0x125;             //下载完毕
    private final int MSG_ERROR = 0x126;               // 下载失败
    private Context context;
    private DownloadInfoManager downloadManager;
    private DownloadInfo downloadInfo;
    private DownloadListener listener;
    private OnDownloadEndListener onDownloadEndListener;


    public DownloadThread(Context context, DownloadInfo downloadInfo, DownloadListener listener) {
        this.downloadInfo = downloadInfo;
        this.context = context;
        // State 1 marks the record as running from construction, before start is called; the
        // manager's restartDownload treats state 1 as busy and leaves such a record alone.
        downloadInfo.setDownloadState(1);
        downloadManager = DownloadInfoManager.getInstance(context);
        this.listener = listener;
    }

    /**
     * 是否输出日志
     *
     * @param show
     */
    public void showLog(boolean show) {
        showLog = show;

    }

    private void log(String info) {
        if (showLog) {
            Log.d("Download", info);
        }
    }

    /**
     * Built without an explicit Looper, so it binds to the Looper of the thread that constructs
     * DownloadThread and every listener call runs there, not on the download thread. It only acts
     * when a listener is set, and the end listener fires after success, error and pause but not
     * after progress.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (listener != null) {
                switch (msg.what) {
                    case MSG_PROGRESS:
                        listener.onProgress(msg.arg1, msg.arg2);
                        break;
                    case MSG_SUCCESS:
                        isDownloadIng = false;
                        // State 3 marks done and state 4 marks failed; a pause leaves the state as
                        // the copy loop set it.
                        downloadInfo.setDownloadState(3);
                        listener.onSuccess(msg.obj.toString());
                        if (onDownloadEndListener != null) onDownloadEndListener.onDownloadEnd();
                        break;
                    case MSG_ERROR:
                        isDownloadIng = false;
                        downloadInfo.setDownloadState(4);
                        listener.onError(msg.arg1, msg.obj.toString());
                        if (onDownloadEndListener != null) onDownloadEndListener.onDownloadEnd();
                        break;
                    case MSG_PAUSE:
                        isDownloadIng = false;
                        listener.onPause();
                        if (onDownloadEndListener != null) onDownloadEndListener.onDownloadEnd();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    });


    /**
     * Same missing-file rule as the start of run: a positive saved position with no usable file on
     * disk resets the position to 0 and saves it.
     */
    private void checkFile() {
        File file = new File(downloadInfo.getFilePath());
        if (downloadInfo.getCurrentPos() > 0 && (!file.exists() || !file.isFile() || file.length() == 0)) {
            log(downloadInfo.getFilePath() + "---文件丢失");
            downloadInfo.setCurrentPos(0);
            downloadManager.updateData(downloadInfo);
        }
    }

    @Override
    public void run() {
        File file = new File(downloadInfo.getFilePath());
        // A saved position is only trusted if the file is still there with content; otherwise the
        // download starts over from byte 0.
        if (downloadInfo.getCurrentPos() > 0) {
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                log(downloadInfo.getFilePath() + "---文件丢失-从头下载");
                downloadInfo.setCurrentPos(0);
                downloadManager.updateData(downloadInfo);
            } else {
                // When position equals length the file looks complete, so it is accepted without
                // any request if no MD5 is known or the file's MD5 matches ignoring case; a
                // mismatch deletes the file and restarts from zero.
                if (downloadInfo.getLength() == downloadInfo.getCurrentPos()) {
                    if (downloadInfo.getMd5() == null || downloadInfo.getMd5().equalsIgnoreCase(FileUtils.getFileMD5(file))) {
                        Message msg = new Message();
                        msg.what = MSG_SUCCESS;
                        msg.obj = downloadInfo.getFilePath();
                        log(downloadInfo.getFilePath() + "------文件之前已经下载完毕");
                        handler.sendMessage(msg);
                        return;
                    } else {
                        log(downloadInfo.getFilePath() + "---文件md5 有问题-从头下载");
                        downloadInfo.setCurrentPos(0);
                        downloadManager.updateData(downloadInfo);
                        file.delete();
                    }
                }
            }
        }
        // getLengthTimes stores a found length on the DownloadInfo and reports failures itself, so
        // run only needs to skip download when the result is not positive.
        if (downloadInfo.getLength() > 0 || getLengthTimes() > 0) {
            download();
        }
    }

    /**
     * 开始下载
     */
    private void download() {
        HttpURLConnection con = null;
        InputStream is = null;
        RandomAccessFile rad = null;
        try {
            URL url = new URL(downloadInfo.getUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(1000 * 60);
            //获取下载长度 从已经下载的长度开始下载
            int currentPos = downloadInfo.getCurrentPos();
            // Asks the server for the bytes from the saved position onward, so a resumed download
            // only fetches what is missing.
            con.setRequestProperty("Range", "bytes=" + currentPos + "-" + downloadInfo.getLength());
            if (createDownloadDir(downloadInfo)) {
                File fileTemp = new File(downloadInfo.getFilePath());
                // A fresh start must not reuse leftover bytes, so an existing file at the path is
                // deleted first; if the delete fails it is reported as a storage error.
                if (currentPos == 0 && fileTemp.exists()) {
                    log("old file already exits and delete " + fileTemp.getAbsolutePath());
                    if (!fileTemp.delete()) {
                        sendErrorMsg(DownloadListener.ERROR_SDCARD, "存储卡异常，请检查设备剩余内存或重启设备。");
                        return;
                    }
                }
                if (fileTemp.exists() || fileTemp.createNewFile()) {
                    // Mode rwd writes content to the storage device on each write, so bytes
                    // counted in the saved position have already reached storage.
                    rad = new RandomAccessFile(fileTemp, "rwd");
                    // Example: with a saved position of 5000 and a 200 reply, the body begins at
                    // byte 0 of the file, so writing must start at offset 0 rather than 5000.
                    if (currentPos > 0 && con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // 服务器忽略了 Range，返回整个文件：从头写入
                        currentPos = 0;
                        downloadInfo.setCurrentPos(0);
                    }
                    rad.seek(currentPos);
                    is = con.getInputStream();
                    byte[] b = new byte[1024 * 4];
                    int count = -1;
                    // Reads in 4 KB chunks; after each chunk the position grows by the bytes read,
                    // progress is posted and the record is saved, so a crash loses at most the
                    // chunk in flight.
                    while ((count = is.read(b)) != -1) {
                        rad.write(b, 0, count);
                        downloadInfo.setCurrentPos(downloadInfo.getCurrentPos() + count);
                        Message msg = new Message();
                        msg.what = MSG_PROGRESS;
                        msg.arg1 = downloadInfo.getLength();
                        msg.arg2 = downloadInfo.getCurrentPos();
                        log("file tatalSize-->" + downloadInfo.getLength() + "  downloadSize-->" + downloadInfo.getCurrentPos());
                        handler.sendMessage(msg);
                        downloadManager.updateData(downloadInfo);
                        // Success is posted as soon as the count reaches the length, while the
                        // loop keeps reading until the stream ends.
                        if (downloadInfo.getLength() == downloadInfo.getCurrentPos()) {
                            msg = new Message();
                            msg.what = MSG_SUCCESS;
                            msg.obj = downloadInfo.getFilePath();
                            handler.sendMessage(msg);
                        } else if (2 == downloadInfo.getDownloadState() || cancel) {
                            if (cancel) {
                                downloadInfo.setCurrentPos(0);
                                downloadInfo.setLength(0);
                                downloadInfo.setDownloadState(0);
                                downloadManager.resetData(downloadInfo);
                                File file=new File(downloadInfo.getFilePath());
                                file.delete();
                            } else {
                                downloadInfo.setDownloadState(2);
                            }
                            downloadManager.dbManager.closeDatabase();
                            con.disconnect();
                            rad.close();
                            is.close();
                            msg = new Message();
                            msg.what = MSG_PAUSE;
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                    // After the stream ends the final position is saved; if it still differs from
                    // the length, the body was cut short and an error is posted.
                    downloadManager.updateData(downloadInfo);
                    downloadManager.dbManager.closeDatabase();
                    if (downloadInfo.getLength() != downloadInfo.getCurrentPos()) {
                        // 数据流提前结束，文件不完整
                        sendErrorMsg(DownloadListener.ERROR_UNKNOWN, "下载异常，请重试");
                    }
                } else {
                    log("createNewFile fail " + fileTemp.getAbsolutePath());
                    sendErrorMsg(DownloadListener.ERROR_SDCARD, "存储卡异常，请检查设备剩余内存或重启设备。");
                    return;
                }
            } else {
                sendErrorMsg(DownloadListener.ERROR_SDCARD, "存储卡异常，请检查设备剩余内存或重启设备。");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (isNetworkConnect(context)) {
                sendErrorMsg(DownloadListener.ERROR_UNKNOWN, "下载异常，请重试");
            } else {
                sendErrorMsg(DownloadListener.ERROR_NETWORK, "网络已经断开，请联网重试");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorMsg(DownloadListener.ERROR_UNKNOWN, "下载异常，请重试");
        } finally {
            // Runs on every exit, including the early returns above, so the connection and file
            // handle are released after errors too.
            if (con != null) {
                con.disconnect();
            }
            if (rad != null) {
                try {
                    rad.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 获取文件长度，最多重试三次
     */
    private int getLengthTimes() {
        // Calls getLength for the remaining attempts, checking before each one whether a pause or
        // cancel was requested, and returns the first result other than -1. Example: two failed
        // probes then a success return the length on the third; three failures post ERROR_LENGTH,
        // or ERROR_NETWORK when offline, and return -1.
        int length = -1;
        while (retry_length_num < MAX_RETRY_NUM) {
            retry_length_num++;
            log("getLength次数" + retry_length_num + "------");
            if (2 == downloadInfo.getDownloadState() || cancel) {
                sendErrorMsg(DownloadListener.ERROR_UNKNOWN, "取消下载");
                return -1;
            }
            length = getLength();
            if (-1 != length) {
                return length;
            }
        }
        if (isNetworkConnect(context)) {
            sendErrorMsg(DownloadListener.ERROR_LENGTH, "获取文件大小失败，请重试");
        } else {
            sendErrorMsg(DownloadListener.ERROR_NETWORK, "网络已经断开，请联网重试");
        }
        return -1;
    }

    /**
     * 监测网络是否连接
     */
    public static boolean isNetworkConnect(Context context) {
        // Counts as connected only when there is an active network that reports isConnected and is
        // also in state CONNECTED.
        boolean isConnect = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                if (network.getState() == NetworkInfo.State.CONNECTED) {
                    isConnect = true;
                }
            }
        }
        return isConnect;
    }

    /**
     * Every error path goes through here, so each failure reaches the listener through handler and
     * also ends the task via onDownloadEnd.
     */
    private void sendErrorMsg(int code, String info) {
        Message msg = new Message();
        msg.what = MSG_ERROR;
        msg.arg1 = code;
        msg.obj = info;
        handler.sendMessage(msg);
    }

    /**
     * 获取文件长度
     */
    private int getLength() {
        // Probes the size with a separate GET; -1 means the probe failed, the reply was not 200,
        // or the server sent no content length.
        int length = -1;
        HttpURLConnection con = null;
        try {
            URL url = new URL(downloadInfo.getUrl());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("User-Agent", " Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36");
            // Identity encoding keeps the server from compressing the body, so the Content-Length
            // matches the bytes that will be written to disk.
            con.setRequestProperty("Accept-Encoding", "identity");
            con.setRequestMethod("GET");
            con.setConnectTimeout(1000 * 5);
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                length = con.getContentLength();
                log("length" + length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Only a positive length is stored on the DownloadInfo, and the target directory is
        // created at the same point.
        if (length > 0) {
            createDownloadDir(downloadInfo);
            downloadInfo.setLength(length);
        }
        return length;
    }

    private boolean createDownloadDir(DownloadInfo downloadInfo) {
        boolean suc = true;
        // The directory is the file path with its last segment cut off; for /sdcard/app/a.apk the
        // segment a.apk is removed, leaving /sdcard/app/, which mkdirs creates if missing. An
        // existing directory counts as success.
        String[] strs = downloadInfo.getFilePath().split(File.separator);
        if (strs.length > 0) {
            String dirPath = downloadInfo.getFilePath().substring(0, downloadInfo.getFilePath().length() - strs[strs.length - 1].length()) + "/";
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                suc = dirFile.mkdirs();
            }
        }
        return suc;
    }

    /**
     * 暂停下载
     */
    public void pauseDownload() {
        // Only sets state 2; the copy loop sees it after its current chunk, and getLengthTimes
        // before its next probe.
        downloadInfo.setDownloadState(2);
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        // The flag is set before the state reaches 2 through pauseDownload, so when the loop sees
        // state 2 the flag already marks this as a cancel.
        cancel = true;
        downloadInfo.setDownloadState(0);
        pauseDownload();
    }

    public boolean isDownloadIng() {
        return isDownloadIng;
    }

    /**
     * 下载结束监听
     */
    public interface OnDownloadEndListener {
        /**
         * Called after the DownloadListener's success, error or pause callback, on the thread that
         * handler is bound to.
         */
        void onDownloadEnd();
    }

    /**
     * 设置下载结束监听
     *
     * @param onDownloadEndListener
     */
    public void setOnDownloadEndListener(OnDownloadEndListener onDownloadEndListener) {
        this.onDownloadEndListener = onDownloadEndListener;
    }

}
