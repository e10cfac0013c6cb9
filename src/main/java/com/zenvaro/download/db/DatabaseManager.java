/*
 * Shares one writable SQLite connection among callers by counting opens. openDatabase raises the
 * count and reopens the connection if it is closed. closeDatabase lowers the count and closes only
 * when it reaches zero, so each openDatabase needs exactly one matching closeDatabase.
 */
package com.zenvaro.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库管理：多个下载线程共用一个连接，最后一个使用者关闭时才关闭
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private final DbHelper dbHelper;
    private SQLiteDatabase database;
    private int openCounter = 0;

    private DatabaseManager(Context context) {
        dbHelper = new DbHelper(context);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds on to an activity.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        // A close with no matching open leaves the count at zero instead of going negative.
        if (openCounter > 0 && --openCounter == 0 && database != null) {
            database.close();
        }
    }
}
