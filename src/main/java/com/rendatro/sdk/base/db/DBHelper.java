/*
 * Opens a named, versioned SQLite database and passes its create and upgrade callbacks on to a
 * DBListener; onDbOpened is not called from this class. The listener has to be set before the
 * first database access, because SQLiteOpenHelper runs onCreate or onUpgrade at that point.
 */
package com.rendatro.sdk.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Optional; while it is null, create and upgrade events are ignored.
     */
    private DBListener dbListener;

    public DBHelper(Context context, String dbName, int version) {
        // The null factory makes SQLiteOpenHelper use its default cursors.
        super(context, dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (dbListener != null) {
            dbListener.onDbCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (dbListener != null) {
            dbListener.onDbUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * 设置数据库监听
     *
     * @param dbListener 　数据库监听
     */
    public void setDbListener(DBListener dbListener) {
        this.dbListener = dbListener;
    }

}
