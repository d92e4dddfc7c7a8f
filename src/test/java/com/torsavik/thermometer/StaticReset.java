package com.torsavik.thermometer;

import com.rendatro.sdk.base.db.DBManage;
import com.torsavik.thermometer.app.AppManager;
import com.torsavik.thermometer.entity.Constant;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * Base of the Robolectric tests: the app's static singletons outlive one test, so after each test
 * they go back to their first state and the next test's App.onCreate builds them anew.
 */
public abstract class StaticReset {

    @After
    public void resetStatics() throws Exception {
        setStatic(DBManage.DbBuilder.class, "INSTANCE", null);
        setStatic(AppManager.class, "instance", null);
        Constant.bindMac = "";
        Constant.isAppBackstage = false;
        Constant.DEVICE_UNIT = true;
        Constant.DEVICE_RING = true;
        Constant.DEVICE_VIBRATION = true;
        Constant.DEVICE_BUZZER = true;
        Constant.IS_CONNECTED = false;
        Constant.DEVICE_INTERVAL = 5;
        Constant.LANGUAGE_POSITION = 0;
        Constant.FIRMWARE_VERSION = 0;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
