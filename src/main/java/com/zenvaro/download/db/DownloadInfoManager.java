/*
 * Reads and writes download progress rows in DbHelper's table through one process-wide instance.
 * Each lookup identifies a row by filePath plus the MD5 when the DownloadInfo has one, or plus the
 * URL when it does not. getWhereClause and getWhereArgs branch on the same test, which keeps the
 * placeholders and their arguments in step. insertData adds a row, updateData rewrites every
 * column, resetData zeroes position and length, and queryData rebuilds a DownloadInfo from a
 * stored row.
 */
package com.zenvaro.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenvaro.download.bean.DownloadInfo;

/**
 * 保存下载信息管理类
 */
public class DownloadInfoManager {

    public DatabaseManager dbManager;

    private static DownloadInfoManager downloadManager;

    private DownloadInfoManager(Context context) {
        this.dbManager = DatabaseManager.getInstance(context);
    }

    /**
     * Swaps in the application context when there is one, so the singleton does not keep an
     * Activity alive. Only the first call's context is used; later contexts are ignored once the
     * instance exists.
     */
    public static DownloadInfoManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        if (downloadManager == null) {
            downloadManager = new DownloadInfoManager(context);
        }
        return downloadManager;
    }

    /**
     * 添加当前下载文件的下载信息
     */
    public void insertData(DownloadInfo downloadFile) {
        ContentValues values = new ContentValues();
        values.put("filePath", downloadFile.getFilePath());
        values.put("url", downloadFile.getUrl());
        values.put("length", downloadFile.getLength());
        values.put("currentPos", downloadFile.getCurrentPos());
        values.put("md5", downloadFile.getMd5());
        // Inserts without checking for an existing row, so inserting the same key twice leaves two
        // matching rows.
        dbManager.openDatabase().insert(DbHelper.TABLE, null, values);
    }

    /**
     * 更新当前文件下载位置
     */
    public void updateData(DownloadInfo downloadFile) {
        // If no row matches the key, the update changes zero rows and nothing is stored; a row has
        // to be inserted first.
        ContentValues values = new ContentValues();
        values.put("filePath", downloadFile.getFilePath());
        values.put("url", downloadFile.getUrl());
        values.put("md5", downloadFile.getMd5());
        values.put("length", downloadFile.getLength());
        values.put("currentPos", downloadFile.getCurrentPos());
        // key唯一性 md5(无md5时为url) 和 filePath
        dbManager.openDatabase().update(DbHelper.TABLE, values,
                getWhereClause(downloadFile),
                getWhereArgs(downloadFile));
    }

    /**
     * 查询当前下载文件信息
     */
    public DownloadInfo queryData(DownloadInfo downloadFile) {
        // All columns are fetched. If several rows match, each loop pass replaces info, so the
        // last row read wins; with no match the method returns null.
        Cursor cursor = dbManager.openDatabase().query(DbHelper.TABLE, null, getWhereClause(downloadFile),
                getWhereArgs(downloadFile), null, null, null);
        DownloadInfo info = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndex("url"));
                int length = cursor.getInt(cursor.getColumnIndex("length"));
                int currentPos = cursor.getInt(cursor.getColumnIndex("currentPos"));
                // filePath and md5 are copied from the argument; only url, length and currentPos
                // come from the stored row.
                info = new DownloadInfo(downloadFile.getFilePath(), url, downloadFile.getMd5());
                info.setLength(length);
                info.setCurrentPos(currentPos);
            }
            cursor.close();
        }
        return info;
    }

    /**
     * 重置下载文件信息
     */
    public void resetData(DownloadInfo downloadFile) {
        // Only position and length are cleared; path, URL and MD5 stay, so the same key still
        // finds the row.
        ContentValues values = new ContentValues();
        values.put("currentPos", 0);
        values.put("length", 0);
        // key唯一性 md5(无md5时为url) 和 filePath
        dbManager.openDatabase().update(DbHelper.TABLE, values,
                getWhereClause(downloadFile),
                getWhereArgs(downloadFile));
    }

    // key唯一性 md5(无md5时为url) 和 filePath
    private String getWhereClause(DownloadInfo downloadFile) {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to matching by URL.
        if (TextUtils.isEmpty(downloadFile.getMd5())) {
            return "url = ? and filePath = ?";
        }else {
            return "md5 = ? and filePath = ?";
        }
    }

    /**
     * Must branch exactly as getWhereClause does, or the two "?" placeholders would receive the
     * wrong values.
     */
    private String[] getWhereArgs(DownloadInfo downloadFile) {
        if (TextUtils.isEmpty(downloadFile.getMd5())) {
            return new String[]{downloadFile.getUrl(), downloadFile.getFilePath()};
        }else {
            return new String[]{downloadFile.getMd5(), downloadFile.getFilePath()};
        }
    }
}
