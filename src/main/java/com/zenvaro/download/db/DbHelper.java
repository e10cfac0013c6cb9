/*
 * Creates the local SQLite database, version 1, with a single table holding one row per download:
 * file path, URL, MD5, total length and current position. No key or unique constraint is declared,
 * so rows are told apart only by the where clauses callers build.
 */
package com.zenvaro.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteHelper
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Public and not final, so the table name can be reassigned; DownloadInfoManager reads this
     * field on every query, insert and update.
     */
    public static String TABLE = "file";
    
    public DbHelper(Context context) {
        super(context, "app_download.db", null, 1);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建下载文件信息记录表
        db.execSQL("create table " + TABLE + " (" +
                "filePath varchar," +
                "url varchar," +
                "md5 varchar," +
                "length integer," +
                "currentPos integer" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
