/*
 * Reflection helpers that list, read and write the fields declared directly on a class, not
 * inherited ones. Results are arrays indexed by position in getDeclaredFields(), whose order the
 * JDK does not specify, so positional arrays should only be matched against fields of the same
 * class. Checked reflection errors are printed and swallowed rather than thrown, so callers see
 * nulls or partly filled results.
 */
package com.rendatro.sdk.utils.reflex;

import java.lang.reflect.Field;

/**
 * 反射工具类
 */

public class ReflexUtil {

    /**
     * 获取class中的属性名
     */
    public static String[] getDeclaredFields(Class<?> clz){

        Field[] fields = clz.getDeclaredFields();

        String[] fieldName = new String[fields.length];

        int i = 0;

        for (Field f : fields) {

            fieldName[i++] = f.getName();
        }

        return fieldName;
    }

    /**
     * 获取Class属性名，属性类型分别放置到string二维数组的第0和第1行中
     * @param clz Class类
     * @return 属性名和属性类型的二维数组
     */
    public static String[][] getDeclaredFieldsAndType(Class<?> clz){

        Field[] fields = clz.getDeclaredFields();

        // Row 0 holds names and row 1 holds types, and column i in both rows describes the same
        // field.
        String[][] fieldName = new String[2][fields.length];

        for (int i = 0; i < fields.length; i++) {
            fieldName[0][i] = fields[i].getName();
            // String.valueOf on a Class gives its toString form, for example "class
            // java.lang.String", or just "int" for a primitive.
            fieldName[1][i] = String.valueOf(fields[i].getType());
        }

        return fieldName;
    }

    /**
     * 获取指定对象的属性值
     */
    public static Object[] getFieldsValue(Class<?> clz, Object obj) {

        Field[] fields = clz.getDeclaredFields();

        Object[] fieldValue = new Object[fields.length];

        for (int i = 0; i < fields.length; i++) {

            Field f = fields[i];
            try {
                // Making the field accessible lets private fields be read.
                f.setAccessible(true);
                fieldValue[i]=f.get(obj);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // After a failure the loop stops, so the remaining entries stay null and cannot be
                // told apart from fields that really hold null.
                break;
            }

        }
        return fieldValue;
    }

    /**
     * 依据属性名，获取属性类型
     */
    public static Class<?> getFieldType(Class<?> clz,String fieldName){
        // The method returns null when the name is not declared on clz itself, including when the
        // field is inherited.
        Class<?> type = null;
        try {
            Field field = clz.getDeclaredField(fieldName);
            type=field.getType();

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * 获取指定class的属性类型
     */
    public static Class<?>[] getFieldsType(Class<?> clz){
        Field[] fields = clz.getDeclaredFields();
        Class<?>[] types=new Class[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i]=fields[i].getType();
        }
        return types;
    }

    /**
     * 设置指定对象的属性值
     */
    public static void setFieldsValue(Class<?> clz, Object obj, Object[] values){

        Field[] fields = clz.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {

            Field f = fields[i];
            try {
                f.setAccessible(true);
                // values needs at least one entry per declared field, and each entry must fit its
                // field's type, because the exceptions for these mistakes are not caught here.
                f.set(obj,values[i]);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // After a failure the loop stops and the later fields keep their old values.
                break;
            }

        }
    }

    /**
     * 设置指定对象的某个属性
     */
    public static void setFieldValue(Class<?> clz,Object obj,String fieldName,Object value){
        try {
            Field field = clz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // A primitive field takes its wrapper object, for example an Integer for an int; a
            // value of the wrong type throws an unchecked exception that is not caught here.
            field.set(obj,value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
