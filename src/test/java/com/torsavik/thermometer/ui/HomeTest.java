/*
 * Drives HomeActivity against a simulated four-probe thermometer under Robolectric and checks the
 * screen, the alarm outputs and the frames written to the stub. JUnit makes a new instance for
 * each test, so the initializer binds the device anew each time, and open() then connects and
 * waits for a first reading. forward() and back() keep a stack of activity controllers and a
 * matching stack of request intents. With them a test can walk down the recipe screens and hand
 * each result back up in the system's order. sent() checks outgoing frames and feed() injects
 * incoming ones.
 */
package com.torsavik.thermometer.ui;

import static android.os.Looper.getMainLooper;
import static com.torsavik.thermometer.ui.BindTest.ADDR;
import static com.torsavik.thermometer.ui.BindTest.idle;
import static com.torsavik.thermometer.ui.BindTest.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.bean.ProbeBean;
import com.torsavik.thermometer.dialog.AlarmDialog;
import com.torsavik.thermometer.entity.Constant;
import com.torsavik.thermometer.stubs.Host;
import com.torsavik.thermometer.stubs.ThermometerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StaticReset {

    final Application app = RuntimeEnvironment.getApplication();
    ThermometerStub stub;
    ActivityController<HomeActivity> home;

    {
        // Stores a device row and the bound address before any activity exists, so Home has a
        // thermometer to connect to.
        Host.up(app);
        // Four probes on the stub are why the dashboard test expects four cards.
        stub = new ThermometerStub(ADDR, 4);
        DeviceBean d = new DeviceBean();
        d.setId(1);
        d.setName("BBQ F0");
        d.setMac(ADDR);
        d.setDeviceType(4);
        DBManage.getInstance().save(d);
        SpUtils.putString(app, "SP_BIND_DEVICE", ADDR);
    }

    /**
     * Controllers run from the bottom activity to the top one. asked holds, in the same order, the
     * intent each pushed activity was started with, so back() pops both together.
     */
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    final Deque<Intent> asked = new ArrayDeque<>();

    HomeActivity open() {
        // Advertises before Home is built. The wait ends once the name shows Connected and card 0
        // has left the "---" placeholder, meaning a reading has arrived.
        stub.advertise(-60);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        stack.push(home);
        idleUntil(() -> name().endsWith("Connected") && !card(0, "valueText").equals("---"));
        return home.get();
    }

    String name() {
        return ((TextView) home.get().findViewById(R.id.tv_name)).getText().toString();
    }

    String card(int i, String field) {
        RecyclerView list = home.get().findViewById(R.id.recycler_list);
        // Reads a private field of the card's bar view by reflection, such as "valueText" for the
        // reading or "title" for the unit.
        return ReflectionHelpers.getField(list.getChildAt(i).findViewById(R.id.bar), field);
    }

    /** Starts the activity the top one asked for, as the system would. */
    Activity forward() throws Exception {
        // Follows the system's order: the caller pauses, the new activity is set up through
        // resume, and only then is the caller stopped.
        ActivityController<? extends Activity> below = stack.peek();
        Intent i = shadowOf(below.get()).getNextStartedActivityForResult().intent;
        below.pause();
        stack.push(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
        below.stop();
        asked.push(i);
        idle(50);
        return stack.peek().get();
    }

    /** The finished top activity goes; the one below gets its result. */
    void back() {
        // The reverse of forward(). The activity below gets its result after its restart and
        // before its resume, the order in which Android delivers onActivityResult.
        ActivityController<? extends Activity> top = stack.pop();
        assertTrue(top.get().isFinishing());
        top.pause();
        stack.peek().restart();
        shadowOf(stack.peek().get()).receiveResult(asked.pop(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
        stack.peek().resume();
        top.stop().destroy();
        idle(50);
    }

    static View row(Activity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.recycler_list)).getChildAt(i);
    }

    /** Card 1 -> recipes -> beef -> its third doneness (145 °F) -> Set -> start. */
    void beefTarget() throws Exception {
        // Each forward() builds the screen the previous click asked for. Rows are clicked by child
        // index, so row 2 is the third doneness.
        row(home.get(), 0).findViewById(R.id.linear_set).performClick();
        row(forward(), 0).performClick();
        Activity level = forward();
        row(level, 2).performClick();
        level.findViewById(R.id.btn_left).performClick();
        back();
        back();
        row(home.get(), 0).findViewById(R.id.item_btn).performClick();
        // Waits until the stub reports a started target for probe 0; the first test then sees it
        // as {1, 620, 0}.
        idleUntil(() -> stub.target(0)[0] == 1);
    }

    /**
     * Finds any written frame that is four bytes longer than tail and carries tail from byte 3 on,
     * leaving three leading bytes and one trailing byte unchecked. In every call here the first
     * tail value is the frame length minus 5. For example, sent(2, 0xA5, 0) matches a 7-byte
     * frame.
     */
    boolean sent(int... tail) {
        for (byte[] f : stub.frames()) {
            boolean same = f.length == tail.length + 4;
            for (int i = 0; same && i < tail.length; i++) {
                same = f[3 + i] == (byte) tail[i];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    static int icon(View v) {
        // Compares battery icons by the resource id their drawable was created from.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recipeTargetIsSentAndItsAlarmSoundsUntilStopped() throws Exception {
        // Probe 0 starts at 500; raising it to 700 later sets off the alarm.
        stub.setProbe(0, 500);
        HomeActivity h = open();
        beefTarget();
        View card = row(h, 0);
        assertEquals(h.getString(R.string.beef), ((TextView) card.findViewById(R.id.item_food)).getText().toString());
        assertEquals("145°F", ((TextView) card.findViewById(R.id.item_set)).getText().toString());
        // The bytes 0x02 and 0x6C make 620, the same value the stub then reports as its target.
        assertTrue(sent(7, 0xA3, 0, 1, 0x02, 0x6C, 0, 0));
        assertArrayEquals(new int[]{1, 620, 0}, stub.target(0));

        stub.setProbe(0, 700);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlarmDialog);
        // More looper time after the dialog appears lets the work that follows it run before the
        // checks.
        idle(100);
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        assertEquals("CH1", ((TextView) alarm.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(h.getString(R.string.temp_reached), ((TextView) alarm.findViewById(R.id.tv_content)).getText().toString());
        assertTrue(sent(3, 0xA7, 0, 4));
        SoundPool sound = ReflectionHelpers.getField(h, "soundPool");
        // Marks the alarm sound as loaded before checking that it was played.
        shadowOf(sound).notifyResourceLoaded(R.raw.h, true);
        assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.h));
        ShadowVibrator vibrator = shadowOf((Vibrator) h.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // The stub holds 4 as probe 0's alarm state, and 0 once the dialog's left button has sent
        // the 0xA5 frame.
        assertEquals(4, stub.alarm(0));

        alarm.findViewById(R.id.btn_left).performClick();
        idle(100);
        assertFalse(alarm.isShowing());
        assertFalse(vibrator.isVibrating());
        assertTrue(sent(2, 0xA5, 0));
        assertEquals(0, stub.alarm(0));
    }

    @Test
    public void inTheBackgroundAnAlarmIsANotificationCancelledOnReturn() throws Exception {
        stub.setProbe(0, 500);
        HomeActivity h = open();
        beefTarget();
        // Pausing and stopping Home sets Constant.isAppBackstage. In that state the same alarm
        // must arrive as a notification, not as the dialog.
        home.pause().stop();
        assertTrue(Constant.isAppBackstage);
        ShadowNotificationManager notes = shadowOf((NotificationManager) h.getSystemService(Context.NOTIFICATION_SERVICE));
        stub.setProbe(0, 700);
        idleUntil(() -> notes.size() == 1);
        Notification n = notes.getAllNotifications().get(0);
        assertEquals("CH1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(h.getString(R.string.temp_reached), n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlarmDialog);
        assertEquals(4, stub.alarm(0));

        // Coming back cancels the notification and sends the same 0xA5 stop frame as the dialog
        // button.
        home.restart().resume();
        idle(100);
        assertFalse(Constant.isAppBackstage);
        assertEquals(0, notes.size());
        assertTrue(sent(2, 0xA5, 0));
        assertEquals(0, stub.alarm(0));
    }

    /** Hands the app these bytes as a notification of the thermometer (the app reads no XOR). */
    void feed(int... bytes) {
        // Each value is cut to its low 8 bits, so bytes such as 0xAA can be written as ints.
        byte[] f = new byte[bytes.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (byte) bytes[i];
        }
        // The newest GATT in the list is the app's current connection.
        List<BluetoothGatt> gatts = shadowOf(stub.device()).getBluetoothGatts();
        BluetoothGatt g = gatts.get(gatts.size() - 1);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(ThermometerStub.DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(f);
        // The callback registered with the shadow GATT keeps the app's callback in its field
        // "app". Calling that directly hands the frame to the app as a device notification.
        BluetoothGattCallback app = ReflectionHelpers.getField(shadowOf(g).getGattCallback(), "app");
        app.onCharacteristicChanged(g, c, f);
        // Drains the main looper so work the app posted while handling the frame has run.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void devicePacketsSignedUnpluggedShortInfoAndOff() {
        // Values are tenths of a degree Celsius. -105 is -10.5 °C, or 13.1 °F, shown as "13". 2000
        // is 200.0 °C, shown as "392" °F.
        stub.setProbe(0, -105);
        stub.setProbe(1, 2000);
        HomeActivity h = open();
        assertEquals("13", card(0, "valueText"));
        assertEquals("392", card(1, "valueText"));
        stub.unplug(1);
        idle(1000);
        assertEquals("---", card(1, "valueText"));

        // Four frames that must change nothing. The first two are too short for their length byte
        // of 2. The other two differ from 0x55 0xAA in a header byte but otherwise equal the 0xA2
        // frame that later disconnects, so the name staying Connected shows they were rejected.
        feed(0x55, 0xAA, 0, 2);
        feed(0x55, 0xAA, 0, 2, 0xA1);
        feed(0x56, 0xAA, 0, 2, 0xA2, 0);
        feed(0x55, 0xAB, 0, 2, 0xA2, 0);
        assertEquals("BBQ F0  Connected", name());

        // Incoming frames are the length byte plus 4 long, with no trailing byte, so this one is
        // 10 bytes. It sets battery 30 and the Celsius unit pref, and -10.5 °C then shows as "-10"
        // under ℃.
        feed(0x55, 0xAA, 0, 6, 0xA0, 30, 1, 2, 0, 0);
        idle(20);
        assertEquals(R.mipmap.home_battery3, icon(h.findViewById(R.id.iv_battery)));
        assertEquals("30", ((TextView) h.findViewById(R.id.tv_battery)).getText().toString());
        assertFalse(SpUtils.getBoolean(app, "SP_DEVICE_UNIT", true));
        assertEquals("-10", card(0, "valueText"));
        assertEquals("℃", card(0, "title"));

        // The same 0xA2 frame that was rejected with a bad header now marks the device
        // disconnected and clears card 0.
        feed(0x55, 0xAA, 0, 2, 0xA2, 0);
        idle(20);
        assertEquals("BBQ F0  Disconnected", name());
        assertEquals("---", card(0, "valueText"));
    }

    @Test
    public void dashboardShowsProbesAndAlarmsTwentySecondsAfterTheLinkDrops() {
        // 683 is 68.3 °C, or 154.94 °F, shown as "155". Probes 1 to 3 get no value and show "---".
        stub.setProbe(0, 683);
        HomeActivity h = open();
        assertTrue(sent(3, 0xA0, 2, 0) && sent(2, 0xA1, 2));
        assertEquals("BBQ F0  Connected", name());
        assertEquals(R.mipmap.home_battery1, icon(h.findViewById(R.id.iv_battery)));
        assertEquals("90", ((TextView) h.findViewById(R.id.tv_battery)).getText().toString());
        assertEquals(4, ((RecyclerView) h.findViewById(R.id.recycler_list)).getAdapter().getItemCount());
        assertEquals("155", card(0, "valueText"));
        assertEquals("°F", card(0, "title"));
        assertEquals("---", card(1, "valueText"));

        // A dropped link changes nothing at once. At 19.9 s Home still shows Connected with no
        // dialog, and by 20.1 s it shows Disconnected with the disconnection alarm.
        stub.dropLink();
        idle(19900);
        assertEquals("BBQ F0  Connected", name());
        assertNull(ShadowDialog.getLatestDialog());
        idle(200);
        assertEquals("BBQ F0  Disconnected", name());
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertTrue(alarm instanceof AlarmDialog && alarm.isShowing());
        assertEquals(app.getString(R.string.disconnection), ((TextView) alarm.findViewById(R.id.tv_title)).getText().toString());
        // After Constant.DEVICE_INTERVAL minutes a new dialog is showing, so the alarm repeats
        // while the link stays down.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(Constant.DEVICE_INTERVAL));
        assertNotSame(alarm, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ProbeBean third = new ProbeBean();
        third.setId(3);
        ProbeBean fifth = new ProbeBean();
        fifth.setId(5);
        // ProbeBean orders by id: 3 comes before 5, and each equals itself.
        assertEquals(List.of(-1, 1, 0), List.of(third.compareTo(fifth), fifth.compareTo(third), third.compareTo(third)));
    }
}
