/*
 * Checks the notification prompt that HomeActivity shows about four seconds after start when a
 * device is bound. Setup saves a DeviceBean and stores the same address as the bound device.
 * startHome builds Home and looks for a new DeleteDialog. The tests read SP_CHECK_NOTIFY to see
 * how many starts have been counted.
 */
package com.torsavik.thermometer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.ble.single.BleService;
import com.rendatro.sdk.dialog.DeleteDialog;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.entity.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeNotificationPromptTest extends StaticReset {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void boundDevice() {
        // Home runs against this saved bean and the matching address stored in preferences.
        DeviceBean device = new DeviceBean();
        device.setId(1700000000000L);
        device.setMac("C4:7C:8D:6A:0F:01");
        device.setName("BBQ F0");
        device.setDeviceType(4);
        DBManage.getInstance().save(device);
        SpUtils.putString(app, Constant.SP_BIND_DEVICE, "C4:7C:8D:6A:0F:01");
        // The prompt needs no BLE; Robolectric would otherwise connect Home to a null binder.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BleService.class));
    }

    private static List<Dialog> prompts() {
        List<Dialog> prompts = new ArrayList<>();
        // Shown dialogs pile up across every Home built in one test. So only DeleteDialogs are
        // kept, and callers compare counts.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof DeleteDialog) prompts.add(d);
        return prompts;
    }

    /** Starts Home, lets 4 s of app time pass and returns the prompt it showed, or null. */
    private Dialog startHome() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        int before = prompts().size();
        // No prompt may appear within 3.9 s, and one that does appear must come by 4.1 s. The
        // newest prompt is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(before, prompts().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        List<Dialog> after = prompts();
        return after.size() > before ? after.get(after.size() - 1) : null;
    }

    @Test
    public void notificationsOffPromptsForAppSettings() {
        // Robolectric reports notifications as enabled unless they are switched off here.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Dialog prompt = startHome();
        assertNotNull(prompt);
        assertEquals(app.getString(R.string.allow_notify), ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString());
        // The right button dismisses the prompt and opens this app's details page in system
        // settings. The start counter reads 1.
        prompt.findViewById(R.id.btn_right).performClick();
        assertFalse(prompt.isShowing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.torsavik.thermometer", settings.getData().toString());
        assertEquals(1, SpUtils.getInt(app, Constant.SP_CHECK_NOTIFY, 0));
    }

    @Test
    public void promptOnlyOnTheFirstTwoStartsAndOnlyWhenOff() {
        // A start with notifications on shows nothing but still counts, up to 1.
        assertNull(startHome());
        assertEquals(1, SpUtils.getInt(app, Constant.SP_CHECK_NOTIFY, 0));
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // The second start, with notifications off, prompts and counts to 2. The third shows
        // nothing and leaves the counter at 2, so only the first two starts are checked.
        assertNotNull(startHome());
        assertEquals(2, SpUtils.getInt(app, Constant.SP_CHECK_NOTIFY, 0));
        assertNull(startHome());
        assertEquals(2, SpUtils.getInt(app, Constant.SP_CHECK_NOTIFY, 0));
    }
}
