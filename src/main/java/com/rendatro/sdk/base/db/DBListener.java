/*
 * Callbacks for database open, first creation and version upgrade, each receiving the database.
 */
package com.rendatro.sdk.base.db;

import android.database.sqlite.SQLiteDatabase;

public interface DBListener {

    void onDbOpened(SQLiteDatabase db);

    void onDbCreate(SQLiteDatabase db);

    void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
