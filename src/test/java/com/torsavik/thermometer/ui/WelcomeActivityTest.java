/*
 * Robolectric tests of app start-up. The Application class from the manifest creates the database,
 * and Welcome waits two seconds of app time before opening Main, or Home when a device MAC is
 * stored. The app's activity tracker records every activity except Welcome, along with whether the
 * app is in the background. The launch helper measures app time across Welcome's setup and returns
 * the class of the activity it started.
 */
package com.torsavik.thermometer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.app.App;
import com.torsavik.thermometer.app.AppManager;
import com.torsavik.thermometer.entity.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends StaticReset {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches Welcome; the fade's frames advance app time until it jumps, which must take 2 s. */
    private Class<?> launch() {
        // Uptime is app time under Robolectric, so the difference counts the frames run during
        // setup; the range from 2000 to 2199 ms allows up to 200 ms past the two seconds.
        long start = SystemClock.uptimeMillis();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        long took = SystemClock.uptimeMillis() - start;
        assertTrue(took + " ms", took >= 2000 && took < 2200);
        assertTrue(welcome.isFinishing());
        // Returns the class named by the next intent started since the test began.
        return shadowOf(shadowOf(app).getNextStartedActivity()).getIntentClass();
    }

    @Test
    public void launchCreatesDatabaseAndOpensMainAfterTwoSeconds() {
        assertTrue(app instanceof App);
        // Opening the readable database must create thermometer.db with schema version 2.
        SQLiteDatabase db = DBManage.getInstance().getReadableDatabase();
        assertTrue(app.getDatabasePath("thermometer.db").exists());
        assertEquals(2, db.getVersion());
        List<String> tables = new ArrayList<>();
        // Lists the tables from sqlite_master, and the cursor is closed before the database.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        DBManage.getInstance().closeDatabase();
        // containsAll tolerates extra tables such as android_metadata, and the list is printed if
        // the check fails.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("ProbeBean", "DeviceBean", "DegreeBean")));

        assertEquals(MainActivity.class, launch());
    }

    @Test
    public void boundDeviceOpensHome() {
        // A stored bound MAC sends start-up to Home and is copied into Constant.bindMac.
        SpUtils.putString(app, Constant.SP_BIND_DEVICE, "C4:7C:8D:6A:0F:01");
        assertEquals(HomeActivity.class, launch());
        assertEquals("C4:7C:8D:6A:0F:01", Constant.bindMac);
    }

    @Test
    public void appTracksEveryActivityButWelcome() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Welcome is set up but never becomes the tracked top activity.
        assertNull(AppManager.getInstance().getTopActivity());
        ActivityController<TempActivity> temp = Robolectric.buildActivity(TempActivity.class).setup();
        assertSame(temp.get(), AppManager.getInstance().getTopActivity());
        // The background flag is false while an activity is resumed and true once it is stopped;
        // destroying the last activity leaves no top activity.
        assertFalse(Constant.isAppBackstage);
        temp.pause().stop();
        assertTrue(Constant.isAppBackstage);
        temp.destroy();
        assertNull(AppManager.getInstance().getTopActivity());
    }
}
