/*
 * Maps plain Java classes to SQLite tables by reflection: a class's simple name is the table name,
 * and the declared fields that ReflexUtil returns are the columns. One shared instance is built by
 * DbBuilder.create and then fetched with getInstance. Create and upgrade events from the
 * superclass are passed on to a DBManageListener, so the app can create or alter tables there.
 * Writes go through insert or update, which convert each field value by the type string DBUtil
 * gives for its field, while findAll rebuilds objects column by column. The row methods call
 * closeDatabase before returning, whereas rawQuery and query hand back an open Cursor.
 */
package com.rendatro.sdk.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rendatro.sdk.utils.reflex.ReflexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 描述：数据库 管理器
 */
public class DBManage<T> extends DBbase {

    // 默认的数据库名称
    private static final String DEFAULT_DB_NAME = "djc.db";

    /**
     * Private so that instances come only from DbBuilder.create, which keeps a single shared
     * manager.
     */
    private DBManage(Context context, String dbName, int version) {
        super(context, dbName, version);
    }

    /**
     * Returns null until DbBuilder.create has run once, so create must be called first, typically
     * at application start.
     */
    public static DBManage getInstance() {
        return DBManage.DbBuilder.INSTANCE;
    }

    @Override
    public void onDbCreate(SQLiteDatabase db) {
        super.onDbCreate(db);
        // The superclass handler runs first. The listener then gets this manager rather than the
        // raw SQLiteDatabase, so it can call createTable or execSQL directly.
        if (mDBManageListener != null) {
            mDBManageListener.onDbCreate(this);
        }
    }

    @Override
    public void onDbOpened(SQLiteDatabase db) {
        super.onDbOpened(db);
    }

    @Override
    public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDbUpgrade(db, oldVersion, newVersion);
        // The old and new version numbers are passed through unchanged, so the listener can apply
        // addColumn or execSQL for each step between them.
        if (mDBManageListener != null) {
            mDBManageListener.onDbUpgrade(this, oldVersion, newVersion);
        }
    }

    /**
     * Set by DbBuilder.create before the instance is published; it may stay null, in which case
     * create and upgrade events stop here.
     */
    private DBManageListener mDBManageListener;

    public void setDBManageListener(DBManageListener mDBManageListener) {
        this.mDBManageListener = mDBManageListener;
    }

    /**
     * Lets app code create or migrate tables through this manager when the database is first
     * created or its version changes.
     */
    public interface DBManageListener {
        void onDbCreate(DBManage dbManage);

        void onDbUpgrade(DBManage dbManage, int oldVersion, int newVersion);
    }

    /**
     * 创建一个表
     * <p>
     * 表名为类名，每个字段一列，列类型由字段类型决定，
     * 主键列追加 primary key
     *
     * @param claz 表对应的实体类
     */
    public void createTable(Class claz) {
        // Column names and field types must come back in the same order, because fieldTypes[i] is
        // paired with columns[i].
        Class[] fieldTypes = ReflexUtil.getFieldsType(claz);
        String[] columns = ReflexUtil.getDeclaredFields(claz);
        int length = columns.length;
        String[] fieldSqlTypes = new String[length];

        // Index of the column that gets "primary key"; if it is outside 0..length-1, the loop
        // below marks no column as key.
        int index = DBUtil.getColumnsPrimaryKey(columns);

        for (int i = 0; i < length; i++) {
            // DBUtil turns each field class into a column type, and that string is pasted into the
            // statement as it is.
            String type = DBUtil.dataTypeToCreateSqlDataType(fieldTypes[i]);
            fieldSqlTypes[i] = type;
        }
        StringBuilder builder = new StringBuilder();
        // The table name is the class's simple name, so two entity classes with the same simple
        // name in different packages share one table.
        String tableName = claz.getSimpleName();
        builder.append("create table ");
        builder.append(tableName);
        builder.append(" (");
        // Example: columns {id, name}, mapped types T0 and T1 and key index 0 give "create table
        // Person (id T0 primary key, name T1 )".
        for (int i = 0; i < length; i++) {
            builder.append(columns[i]);
            builder.append(" ");
            builder.append(fieldSqlTypes[i]);
            if (i == index) {
                builder.append(" primary key");
            }

            if (i < length - 1) {
                builder.append(", ");
            }
        }
        builder.append(" )");

        // The statement has no "if not exists", so running it for a table that already exists
        // makes SQLite throw.
        createTable(builder.toString());
    }

    /**
     * 创建表
     *
     * @param createTableSqlStr 建表语句
     */
    public void createTable(String createTableSqlStr) {
        log(" 创建表格:" + createTableSqlStr);
        SQLiteDatabase db = getWritableDatabase();
        // Any SQL error surfaces as an exception from execSQL; nothing is caught here, and the
        // database is not closed afterwards.
        db.execSQL(createTableSqlStr);
    }

    /**
     * 添加一个字段
     *
     * @param claz   表对应的实体类
     * @param column 字段名
     */
    public void addColumn(Class claz, String column) {
        SQLiteDatabase db = getWritableDatabase();
        // The column type comes from the entity field of the same name. For example, adding "age"
        // to class Person runs "alter table Person add age X", where X is DBUtil's type for
        // Person.age.
        String sql = "alter table " + claz.getSimpleName() + " add " + column + " " + DBUtil.dataTypeToSqlDataType(ReflexUtil.getFieldType(claz, column));
        execSQL(db, sql);
    }

    /**
     * 执行添加字段的 sql 语句
     *
     * @param createColumnSqlStr
     */
    public void addColumn(String createColumnSqlStr) {
        SQLiteDatabase db = getWritableDatabase();
        execSQL(db, createColumnSqlStr);
        closeDatabase();
    }

    /**
     * 用于直接操作数据库
     *
     * @param sql 　sql
     */
    public void execSQL(String sql) {
        // Opens the database, runs one statement and then closes it. removeTable and
        // deleteTableData both go through here, so they close the database too.
        SQLiteDatabase db = getWritableDatabase();
        execSQL(db, sql);
        closeDatabase();
    }

    private void execSQL(SQLiteDatabase db, String sql) {
        log("sql = " + sql);
        db.execSQL(sql);
    }

    /**
     * 删除数据表
     *
     * @param clazz 删除的表格
     */
    public void removeTable(Class<?> clazz) {
        String tableName = clazz.getSimpleName();
        // "drop table" without "if exists" throws when the table was never created.
        execSQL("drop table " + tableName);
    }

    /**
     * 删除数据表中的数据
     *
     * @param clazz
     */
    public void deleteTableData(Class<?> clazz) {
        String tableName = clazz.getSimpleName();
        // Removes every row but keeps the table and its columns.
        execSQL("delete from " + tableName);
    }


    /**
     * 保存数据
     *
     * @param obj 　保存的数据
     */
    public long save(Object obj) {
        // Writes one row per call. Field names, values and types are read in the same order, so
        // index i refers to the same field in all three arrays.
        Class clz = obj.getClass();
        String table = clz.getSimpleName();
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        String[] columns = ReflexUtil.getDeclaredFields(clz);
        Object[] fieldValues = ReflexUtil.getFieldsValue(clz, obj);
        Class<?>[] types = ReflexUtil.getFieldsType(clz);
        // Returns the row id from SQLiteDatabase.replace, or -1 if the row could not be written.
        long result = insert(database, values, table, fieldValues, columns, types);
        closeDatabase();
        return result;
    }


    /**
     * 保存一个集合dbList
     *
     * @param dbList 保存的数据集合
     */
    public long saveArray(List<Object> dbList) {
        // dbList must hold at least one element, because its first element's class decides the
        // table and columns for the whole list. Every element is then read with that class's
        // fields.
        Class<?> clz = dbList.get(0).getClass();
        String[] columns = ReflexUtil.getDeclaredFields(clz);
        Class<?>[] types = ReflexUtil.getFieldsType(clz);
        String table = clz.getSimpleName();
        SQLiteDatabase database = getWritableDatabase();
        // One ContentValues is reused for every row; insert clears it before filling.
        ContentValues values = new ContentValues();
        long result = -1;
        // All rows are written in one transaction; if any insert throws, none of them are kept and
        // -1 is returned.
        database.beginTransaction();
        try {
            for (Object obj : dbList) {
                Object[] fieldValues = ReflexUtil.getFieldsValue(clz, obj);
                result = insert(database, values, table, fieldValues, columns, types);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            result = -1;
        } finally {
            database.endTransaction();
        }
        closeDatabase();
        // This is the row id of the last inserted row, or -1.
        return result;

    }

    /**
     * Fills values column by column and picks the put overload from the type string that DBUtil
     * gives for each field class. A type string that matches no case leaves that column out of the
     * row.
     */
    private long insert(SQLiteDatabase database, ContentValues values, String table, Object[] fieldValues, String[] columns, Class<?>[] types) {
        values.clear();
        for (int i = 0, length = columns.length; i < length; i++) {
            String column = columns[i];
            String value = String.valueOf(fieldValues[i]);
            String type = DBUtil.dataTypeToDbSaveDataType(types[i]);
            log("save save: column = " + column + " ,type = " + type + " ,value = " + value);
            switch (type) {
                case "long":
                    // Casting the boxed field value unboxes it, so a null value or a different box
                    // type throws here. The String and byte[] cases accept null.
                    long longValue = (long) fieldValues[i];
                    values.put(columns[i], longValue);
                    break;
                case "double":
                    double doubleValue = (double) fieldValues[i];
                    values.put(columns[i], doubleValue);
                    break;
                case "float":
                    float floatValue = (float) fieldValues[i];
                    values.put(columns[i], floatValue);
                    break;
                case "byte[]":
                    byte[] bytes = (byte[]) fieldValues[i];
                    values.put(columns[i], bytes);
                    break;
                case "byte":
                    byte byteValue = (byte) fieldValues[i];
                    values.put(columns[i], byteValue);
                    break;
                case "short":
                    short shortValue = (short) fieldValues[i];
                    values.put(columns[i], shortValue);
                    break;
                case "char":
                    Character characterValue = (Character) fieldValues[i];
                    // A char is stored as its numeric code: 'A' becomes 65, and findAll casts the
                    // int back to a char.
                    int charValue = characterValue;
                    values.put(columns[i], charValue);
                    break;
                case "integer":
                    Integer intValue = (Integer) fieldValues[i];
                    values.put(columns[i], intValue);
                    break;
                case "bit":
                    // The boolean goes in through ContentValues, and findAll reads the column back
                    // as an int, treating any nonzero value as true.
                    boolean boolValue = (boolean) fieldValues[i];
                    values.put(columns[i], boolValue);
                    break;
                case "String":
                    String stringValue = (String) fieldValues[i];
                    values.put(columns[i], stringValue);
                    break;
                default:
                    break;
            }
        }
        // replace inserts the row, or, when the row clashes with an existing primary key or unique
        // value, deletes the old row and inserts this one. columns[0] is used only as the
        // null-column hack when values is empty.
        return database.replace(table, columns[0], values);
    }

    /**
     * Converts values the same way insert does, but writes them into the rows matched by
     * whereClause and whereArgs and returns how many rows changed. Every column, the primary key
     * included, is part of the SET list.
     */
    private int update(SQLiteDatabase database, String table, Object[] fieldValues, String[] columns, Class<?>[] types, String whereClause, String[] whereArgs) {
        ContentValues values = new ContentValues();
        for (int i = 0, length = columns.length; i < length; i++) {
            String column = columns[i];
            String value = String.valueOf(fieldValues[i]);
            String type = DBUtil.dataTypeToDbSaveDataType(types[i]);
            log("save save: column = " + column + " ,type = " + type + " ,value = " + value);
            switch (type) {
                case "long":
                    long longValue = (long) fieldValues[i];
                    values.put(columns[i], longValue);
                    break;
                case "double":
                    double doubleValue = (double) fieldValues[i];
                    values.put(columns[i], doubleValue);
                    break;
                case "float":
                    float floatValue = (float) fieldValues[i];
                    values.put(columns[i], floatValue);
                    break;
                case "byte[]":
                    byte[] bytes = (byte[]) fieldValues[i];
                    values.put(columns[i], bytes);
                    break;
                case "byte":
                    byte byteValue = (byte) fieldValues[i];
                    values.put(columns[i], byteValue);
                    break;
                case "short":
                    short shortValue = (short) fieldValues[i];
                    values.put(columns[i], shortValue);
                    break;
                case "char":
                    Character characterValue = (Character) fieldValues[i];
                    int charValue = characterValue;
                    values.put(columns[i], charValue);
                    break;
                case "integer":
                    Integer intValue = (Integer) fieldValues[i];
                    values.put(columns[i], intValue);
                    break;
                case "bit":
                    boolean boolValue = (boolean) fieldValues[i];
                    values.put(columns[i], boolValue);
                    break;
                case "String":
                    String stringValue = (String) fieldValues[i];
                    values.put(columns[i], stringValue);
                    break;
                default:
                    break;
            }
        }
        return database.update(table, values, whereClause, whereArgs);
    }

    /**
     * Overwrites the rows that whereClause selects with all field values of obj; a null
     * whereClause matches every row in the table.
     */
    public int update(Object obj, String whereClause, String[] whereArgs) {
        Class clz = obj.getClass();
        String[] columns = ReflexUtil.getDeclaredFields(clz);
        Class<?>[] types = ReflexUtil.getFieldsType(clz);
        String table = clz.getSimpleName();
        SQLiteDatabase database = getWritableDatabase();
        Object[] fieldValues = ReflexUtil.getFieldsValue(clz, obj);
        int result = update(database, table, fieldValues, columns, types, whereClause, whereArgs);
        closeDatabase();
        return result;
    }

    public int update(Object obj) {
        Class clz = obj.getClass();
        String[] columns = ReflexUtil.getDeclaredFields(clz);
        Class<?>[] types = ReflexUtil.getFieldsType(clz);
        String table = clz.getSimpleName();

        SQLiteDatabase database = getWritableDatabase();
        Object[] fieldValues = ReflexUtil.getFieldsValue(clz, obj);
        // The returned index must be a valid column index, or columns[primaryKeyIndex] throws.
        int primaryKeyIndex = DBUtil.getColumnsPrimaryKey(columns);
        String primaryKey = columns[primaryKeyIndex];
        String whereClause = primaryKey + "=?";
        // Example: with key column id holding 7, the call runs "id=?" with {"7"} and returns 0 if
        // no row has that key.
        String[] whereArgs = new String[]{String.valueOf(fieldValues[primaryKeyIndex])};
        int result = update(database, table, fieldValues, columns, types, whereClause, whereArgs);
        closeDatabase();
        return result;
    }

    /**
     * 查询所有数据
     *
     * @param clz 表对应的实体类
     * @return 查询到的对象集合
     */
    public List<T> findAll(Class clz) {
        // Builds one new clz object per row and sets each field from the column of the same name.
        // Each column is read with the getter that matches DBUtil's type string; a type with no
        // case leaves the field at its default.
        String table = clz.getSimpleName();
        List<T> list = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table, null);
        String[] column = ReflexUtil.getDeclaredFields(clz);
        Class<?>[] types = ReflexUtil.getFieldsType(clz);
        int length = column.length;
        try {
            while (cursor.moveToNext()) {
                // newInstance needs an accessible no-argument constructor. If it fails, the
                // exception is printed and the objects built so far are returned.
                Object obj = clz.newInstance();
                for (int i = 0; i < length; i++) {
                    String type = DBUtil.dataTypeToSqlDataType(types[i]);
                    switch (type) {
                        case "integer":
                            int intValue = cursor.getInt(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + intValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], intValue);
                            break;
                        case "String":
                            String stringValue = cursor.getString(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + stringValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], stringValue);
                            break;
                        case "text":
                            String textValue = cursor.getString(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + textValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], textValue);
                            break;
                        case "float":
                            float floatValue = cursor.getFloat(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + floatValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], floatValue);
                            break;
                        case "double":
                            double doubleValue = cursor.getDouble(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + doubleValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], doubleValue);
                            break;
                        case "bit":
                            int bitValues = cursor.getInt(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + bitValues);
                            // 1 becomes true and 0 becomes false; any other nonzero value also
                            // reads as true.
                            ReflexUtil.setFieldValue(clz, obj, column[i], bitValues != 0);
                            break;
                        case "long":
                            long longValue = cursor.getLong(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + longValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], longValue);
                            break;
                        case "byte":
                            // The stored int is narrowed to the field type, so a stored 300 read
                            // into a byte field becomes 44.
                            byte byteValue = (byte) cursor.getInt(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + byteValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], byteValue);
                            break;
                        case "short":
                            short shortValue = cursor.getShort(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + shortValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], shortValue);
                            break;
                        case "char":
                            char charValue = (char) cursor.getInt(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + charValue);
                            ReflexUtil.setFieldValue(clz, obj, column[i], charValue);
                            break;
                        case "byte[]":
                            byte[] blobValue = cursor.getBlob(cursor.getColumnIndex(column[i]));
                            log("findAll column type = " + type + ", column = " + column[i] + " ,value=" + Arrays.toString(blobValue));
                            ReflexUtil.setFieldValue(clz, obj, column[i], blobValue);
                            break;
                        default:
                            break;
                    }
                }
                // Unchecked cast: the list holds clz objects whatever T is.
                list.add((T) obj);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } finally {
            // The cursor and the database are closed even when an exception leaves the loop.
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }

        return list;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Unlike the row methods, this does not call closeDatabase; the caller owns the returned
        // Cursor and must close it.
        SQLiteDatabase database = getWritableDatabase();
        return database.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy, String limit) {
        // All arguments go straight to SQLiteDatabase.query, where null omits the matching clause;
        // the open Cursor belongs to the caller.
        SQLiteDatabase database = getWritableDatabase();
        return database.query(table, columns, selection,
                selectionArgs, groupBy, having,
                orderBy, limit);
    }

    /**
     * 删除一条数据
     *
     * @param obj 要删除的对象，按主键匹配
     * @return 删除的行数
     */
    public int delete(Object obj) {
        // Matches the row by primary key the same way update(Object) does, and returns the number
        // of rows removed, which is 0 when none matched.
        Class clz = obj.getClass();
        String[] columns = ReflexUtil.getDeclaredFields(clz);
        int primaryKeyIndex = DBUtil.getColumnsPrimaryKey(columns);
        SQLiteDatabase database = getWritableDatabase();
        String table = clz.getSimpleName();
        String whereClause = columns[primaryKeyIndex] + "=?";
        Object[] fieldValues = ReflexUtil.getFieldsValue(clz, obj);
        String[] whereArgs = new String[]{String.valueOf(fieldValues[primaryKeyIndex])};
        int result = database.delete(table, whereClause, whereArgs);
        closeDatabase();
        return result;
    }

    private void log(String msg) {
    }


    /**
     * Collects the name, version and listener for the one shared DBManage. Only the first create
     * call uses them.
     */
    public static class DbBuilder {
        /**
         * volatile, so a thread that reads INSTANCE outside the lock sees a fully built manager.
         */
        private static volatile DBManage INSTANCE;
        private Context app;

        /**
         * Defaults to DEFAULT_DB_NAME and version 1 unless the setters change them.
         */
        private String dbName = DEFAULT_DB_NAME;

        private int version = 1;

        DBManage.DBManageListener dbManageListener;

        public DbBuilder(Context application) {
            // Keeps the application context, so the long-lived singleton does not hold on to an
            // Activity.
            this.app = application.getApplicationContext();
        }

        public DbBuilder setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DbBuilder setDBManageListener(DBManage.DBManageListener dbManageListener) {
            this.dbManageListener = dbManageListener;
            return this;
        }

        public DbBuilder setVersion(int version) {
            this.version = version;
            return this;
        }

        public DBManage create() {
            // Double-checked locking: the outer check skips the lock once INSTANCE exists, and the
            // inner check stops two threads that both saw null from each building a manager. Later
            // calls, even from a builder with a different name or version, return the first
            // instance unchanged.
            if (INSTANCE == null) {
                synchronized (DBManage.class) {
                    if (INSTANCE == null) {
                        DBManage manage = new DBManage(app, dbName, version);
                        // The listener is set before INSTANCE is assigned, so no thread can obtain
                        // the manager without it.
                        manage.setDBManageListener(dbManageListener);
                        INSTANCE = manage;
                    }
                }
            }

            return INSTANCE;

        }
    }

}
