/*
 * Shares one SQLiteDatabase handle among callers by reference counting: the first
 * getWritableDatabase or getReadableDatabase call opens it through DBHelper, later calls return
 * the same handle, and closeDatabase closes it only when the count returns to zero, so every get
 * must be paired with exactly one close. The helper's callbacks overwrite the stored handle.
 */
package com.rendatro.sdk.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DBbase implements DBListener {
    private DBHelper dbHelper;
    protected AtomicInteger mOpenCounter= new AtomicInteger();
    private SQLiteDatabase db;

    protected DBbase(Context context, String db_name, int version) {
        if (this.dbHelper == null) {
            dbHelper = new DBHelper(context, db_name, version);
            dbHelper.setDbListener(this);
        }
    }

    /**
     * 获取写权限模式
     */
    public SQLiteDatabase getWritableDatabase() {
        synchronized (this) {
            // Only the call that moves the count from 0 to 1 opens the database and enables
            // write-ahead logging; if a readable open came first, later writable calls reuse that
            // handle unchanged.
            if(mOpenCounter.incrementAndGet() == 1) {
                // Opening new database
                db = dbHelper.getWritableDatabase();
                db.enableWriteAheadLogging();
            }
            return db;
        }
    }

    /**
     * 获取读权限模式
     */
    public SQLiteDatabase getReadableDatabase() {
        synchronized (this) {
            if(mOpenCounter.incrementAndGet() == 1) {
                // Opening new database
                db = dbHelper.getReadableDatabase();
            }
            return db;
        }
    }

    /**
     * 关闭数据库
     */
    public void closeDatabase() {
        synchronized (this) {
            if(mOpenCounter.decrementAndGet() == 0) {
                // Closing database
                db.close();
            }
        }
    }

    @Override
    public void onDbOpened(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void onDbCreate(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.db = db;
    }

    public SQLiteDatabase getDatabase(){return db;}
}
