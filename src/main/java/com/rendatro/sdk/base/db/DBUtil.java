/*
 * Static helpers that turn a Java field class into a type-name string for three different uses,
 * and pick a key column from an array of column names. Each mapping is a chain of equals checks
 * that tests primitive and boxed forms separately, since int.class and Integer.class are distinct
 * Class objects. The three mappings agree on int, float, double and boolean but differ on long,
 * byte, short, char, String, byte arrays and unmatched classes, so callers must use the one meant
 * for their purpose.
 */
package com.rendatro.sdk.base.db;

import java.util.Locale;

public class DBUtil {
    /**
     * 根据Java数据类型生成建表用的SQL数据类型
     */
    public static String dataTypeToCreateSqlDataType(Class<?> clz) {
        // Column types for CREATE TABLE: long, byte, short and char all collapse to integer,
        // byte[] and Byte[] become BLOB, and any other class yields the four-letter string "null",
        // not a null reference; a null clz throws NullPointerException at the first equals call.
        String result;
        if (clz.equals(int.class)) {

            result = "integer";
        } else if (clz.equals(Integer.class)) {
            result = "integer";
        } else if (clz.equals(String.class)) {
            result = "text";
        } else if (clz.equals(long.class)) {
            result = "integer";
        } else if (clz.equals(Long.class)) {
            result = "integer";
        } else if (clz.equals(float.class)) {
            result = "float";
        } else if (clz.equals(Float.class)) {
            result = "float";
        } else if (clz.equals(double.class)) {
            result = "double";
        } else if (clz.equals(Double.class)) {
            result = "double";
        } else if (clz.equals(boolean.class)) {
            result = "bit";
        } else if (clz.equals(Boolean.class)) {
            result = "bit";
        } else if (clz.equals(byte.class)) {
            result = "integer";
        } else if (clz.equals(Byte.class)) {
            result = "integer";
        } else if (clz.equals(short.class)) {
            result = "integer";
        } else if (clz.equals(Short.class)) {
            result = "integer";
        } else if (clz.equals(char.class)) {
            result = "integer";
        } else if (clz.equals(Character.class)) {
            result = "integer";
        } else if (clz.equals(byte[].class)) {
            result = "BLOB";
        } else if (clz.equals(Byte[].class)) {
            result = "BLOB";
        } else {
            result = "null";
        }
        return result;
    }

    /**
     * Java数据类型匹配成SQL数据类型名，未知类型返回"text"
     */
    public static String dataTypeToSqlDataType(Class<?> clz) {
        // Unlike the create mapping, long, byte, short, char and byte arrays keep their own names
        // here, and unmatched classes fall back to text rather than "null", so a java.util.Date
        // field yields text.
        String result;
        if (clz.equals(int.class)) {

            result = "integer";
        } else if (clz.equals(Integer.class)) {
            result = "integer";
        } else if (clz.equals(String.class)) {
            result = "text";
        } else if (clz.equals(long.class)) {
            result = "long";
        } else if (clz.equals(Long.class)) {
            result = "long";
        } else if (clz.equals(float.class)) {
            result = "float";
        } else if (clz.equals(Float.class)) {
            result = "float";
        } else if (clz.equals(double.class)) {
            result = "double";
        } else if (clz.equals(Double.class)) {
            result = "double";
        } else if (clz.equals(boolean.class)) {
            result = "bit";
        } else if (clz.equals(Boolean.class)) {
            result = "bit";
        } else if (clz.equals(byte.class)) {
            result = "byte";
        } else if (clz.equals(Byte.class)) {
            result = "byte";
        } else if (clz.equals(short.class)) {
            result = "short";
        } else if (clz.equals(Short.class)) {
            result = "short";
        } else if (clz.equals(char.class)) {
            result = "char";
        } else if (clz.equals(Character.class)) {
            result = "char";
        } else if (clz.equals(byte[].class)) {
            result = "byte[]";
        } else if (clz.equals(Byte[].class)) {
            result = "byte[]";
        } else {
            result = "text";
        }
        return result;
    }

    /**
     * Java数据类型匹配成数据库存储用的类型名，未知类型返回"null"
     */
    public static String dataTypeToDbSaveDataType(Class<?> clz) {
        // Same names as dataTypeToSqlDataType except that String maps to "String" and unmatched
        // classes map to the string "null"; callers comparing this result must match these exact
        // spellings and case.
        String result;
        if (clz.equals(int.class)) {
            result = "integer";
        } else if (clz.equals(Integer.class)) {
            result = "integer";
        } else if (clz.equals(String.class)) {
            result = "String";
        } else if (clz.equals(long.class)) {
            result = "long";
        } else if (clz.equals(Long.class)) {
            result = "long";
        } else if (clz.equals(float.class)) {
            result = "float";
        } else if (clz.equals(Float.class)) {
            result = "float";
        } else if (clz.equals(double.class)) {
            result = "double";
        } else if (clz.equals(Double.class)) {
            result = "double";
        } else if (clz.equals(boolean.class)) {
            result = "bit";
        } else if (clz.equals(Boolean.class)) {
            result = "bit";
        } else if (clz.equals(byte.class)) {
            result = "byte";
        } else if (clz.equals(Byte.class)) {
            result = "byte";
        } else if (clz.equals(short.class)) {
            result = "short";
        } else if (clz.equals(Short.class)) {
            result = "short";
        } else if (clz.equals(char.class)) {
            result = "char";
        } else if (clz.equals(Character.class)) {
            result = "char";
        } else if (clz.equals(byte[].class)) {
            result = "byte[]";
        } else if (clz.equals(Byte[].class)) {
            result = "byte[]";
        } else {
            result = "null";
        }
        return result;
    }

    /**
     *获取主键所在列的下标（第一个包含"ID"的列，未找到时为0）
     */
    public static int getColumnsPrimaryKey(String[] columns) {
        // Matching is a case-insensitive substring test that stops at the first hit, e.g. columns
        // {"name", "userId", "id"} give "USERID" at index 1 and return 1; Locale.ROOT keeps the
        // upper-casing independent of the device locale, where a Turkish default would turn "id"
        // into a dotted İ and miss.
        final String id = "ID";
        // Starting at 0 means an empty array or no matching name also returns 0, the same as a
        // match in the first column; a null array or null element throws NullPointerException.
        int index = 0;
        int length = columns.length;
        for (int i = 0; i < length; i++) {
            if (columns[i].toUpperCase(Locale.ROOT).contains(id)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static void sqlDataTypeToData() {
    }

    public static String getDbPrimaryKey() {
        return null;
    }
}
