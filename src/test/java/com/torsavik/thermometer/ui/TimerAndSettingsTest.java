/*
 * Tests timers on the Home cards and the settings screen, against the connected two-probe stub
 * that Rig sets up. Timer tests pick or inject a DegreeBean timer and start it from the card
 * button. They then follow the card's countdown, the AlarmManager alarm, the alarm dialog and the
 * 0xA9 frames, which a9() collects per probe. Settings tests flip switches and change the unit and
 * interval, then check the prefs, the stub and the cards; deleting the device must unbind it.
 * Rig.open and Rig.back do the system's part when moving between screens.
 */
package com.torsavik.thermometer.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.bean.ProbeBean;
import com.torsavik.thermometer.stubs.Host;
import com.torsavik.thermometer.stubs.ThermometerStub;
import com.torsavik.thermometer.view.ColorArcProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TimerAndSettingsTest extends StaticReset {

    /**
     * Each test creates its own Rig first, since the helpers below read it.
     */
    private Rig rig;

    @Test
    public void timerPickedOnTheWheelsRunsOutWithTheAlarmOnTheCountdownAndOnTheAlarmManager() {
        rig = new Rig();
        HomeActivity home = rig.home.get();
        card(0).findViewById(R.id.linear_set).performClick();
        // Walks from the card's set screen to the timer screen as a user would.
        ActivityController<?> degree = rig.open(home);
        degree.get().findViewById(R.id.btn_set_time).performClick();
        ActivityController<?> timer = rig.open(degree.get());
        // One item on the minute wheel is one minute.
        rig.drag(timer.get().findViewById(R.id.wheel_m), 1);
        assertEquals("00:01", Rig.text(timer.get(), R.id.tv_time));
        timer.get().findViewById(R.id.btn_left).performClick();
        rig.back(degree.get(), timer);
        rig.back(home, degree);
        assertEquals("Timer", text(0, R.id.item_food));
        assertEquals("00:01:00", text(0, R.id.item_set));

        ShadowAlarmManager alarms = shadowOf(home.getSystemService(AlarmManager.class));
        // Taken before the start click; the scheduled alarm must fall within 100 ms of one minute
        // later.
        long end = System.currentTimeMillis() + 60_000;
        card(0).findViewById(R.id.item_btn).performClick();
        rig.idle(100);
        // Starting writes a 0xA9 frame for probe 0 with action 2.
        assertEquals(List.of(2), a9(0));
        assertEquals("Stop", text(0, R.id.item_btn));
        assertEquals(end, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 100);
        // Once the minute has passed the countdown ends on its own. The alarm dialog shows, action
        // 1 is written and no alarm stays scheduled.
        rig.idle(61_000);
        assertTimerAlarm(List.of(2, 1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        rig.idle(100);
        // Dismissing the dialog writes action 0.
        assertEquals(List.of(2, 1, 0), a9(0));

        card(0).findViewById(R.id.item_btn).performClick();
        rig.idle(100);
        // Firing the scheduled alarm early ends the second run with the same dialog and actions,
        // so either the countdown or AlarmManager can end a timer.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        rig.idle(100);
        assertTimerAlarm(List.of(2, 1, 0, 2, 1));
    }

    @Test
    public void countdownShowsTheTimeLeftEachSecondAndStopsOnTheCardButton() {
        rig = new Rig();
        HomeActivity home = rig.home.get();
        card(0).findViewById(R.id.linear_set).performClick();
        DegreeBean timer = new DegreeBean();
        timer.setTempOrTimer(false);
        timer.setDefault(true);
        timer.setIcon(9);
        timer.setTimer(5);
        // Answers Home's pending request directly with a 5 s timer for probe 0 instead of walking
        // the screens.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", timer).putExtra("id", 0));
        rig.idle(100);
        ColorArcProgressBar bar = card(0).findViewById(R.id.bar);
        // The bar reads 00:00:00 until the timer starts.
        assertEquals("00:00:00", ReflectionHelpers.getField(bar, "setText"));
        card(0).findViewById(R.id.item_btn).performClick();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The first sample is taken just after the start, then one each second: 5, 4, then 3
            // seconds left.
            rig.idle(i == 0 ? 10 : 1000);
            shown.add(ReflectionHelpers.getField(bar, "setText"));
        }
        assertEquals(List.of("00:00:05", "00:00:04", "00:00:03"), shown);
        card(0).findViewById(R.id.item_btn).performClick();
        // Ten seconds on, well past 5 s, the stopped timer has written action 3 instead of 1, left
        // no alarm scheduled and raised no dialog.
        rig.idle(10_000);
        assertEquals(List.of(2, 3), a9(0));
        assertEquals("Start", text(0, R.id.item_btn));
        assertEquals("00:00:00", ReflectionHelpers.getField(bar, "setText"));
        assertTrue(shadowOf(home.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void timersOnTwoProbesEachKeepTheirOwnAlarm() {
        rig = new Rig();
        HomeActivity home = rig.home.get();
        // Probe 0 gets 60 s and probe 1 gets 120 s, each started straight away.
        for (int probe = 0; probe < 2; probe++) {
            card(probe).findViewById(R.id.linear_set).performClick();
            DegreeBean timer = new DegreeBean();
            timer.setTempOrTimer(false);
            timer.setTimer(60 * (probe + 1));
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", timer).putExtra("id", probe));
            rig.idle(100);
            card(probe).findViewById(R.id.item_btn).performClick();
            rig.idle(100);
        }
        ShadowAlarmManager alarms = shadowOf(home.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        card(0).findViewById(R.id.item_btn).performClick();
        rig.idle(100);
        // Stopping probe 0 removes only its alarm. Firing the one left raises an alarm titled CH2,
        // for the second probe.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        rig.idle(100);
        assertEquals("CH2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void settingsReachThePrefsTheThermometerAndTheCards() {
        rig = new Rig();
        HomeActivity home = rig.home.get();
        ColorArcProgressBar bar = card(0).findViewById(R.id.bar);
        // 25.0 °C shows as 77 °F before the unit changes.
        assertEquals("77", ReflectionHelpers.getField(bar, "valueText"));
        home.findViewById(R.id.iv_left).performClick();
        Activity set = rig.open(home).get();
        assertEquals("1.0.0", Rig.text(set, R.id.tv_version));
        assertEquals("1", Rig.text(set, R.id.tv_f_v));
        assertEquals(View.GONE, set.findViewById(R.id.tv_new).getVisibility());
        set.findViewById(R.id.frame_firm).performClick();
        // With firmware 1 and no newer version flagged, the firmware row opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        set.findViewById(R.id.iv_unit).performClick();
        set.findViewById(R.id.ring_switch).performClick();
        set.findViewById(R.id.vibration_switch).performClick();
        set.findViewById(R.id.buzzer_switch).performClick();
        rig.idle(1500);
        // Each pref is read with default true, so false proves the key was written. The stub now
        // reports Celsius, interval 5 and no buzzer.
        assertEquals(List.of(false, false, false, false), List.of(pref("SP_DEVICE_UNIT"), pref("SP_DEVICE_RING"),
                pref("SP_DEVICE_VIBRATION"), pref("DEVICE_BUZZER")));
        assertEquals(List.of(false, 5, false), List.of(rig.stub.fahrenheit(), rig.stub.interval(), rig.stub.buzzer()));
        // Takes the last frame with command 0xA8 at byte 4; its byte 3 is its length minus 5.
        byte[] a8 = rig.stub.frames().stream().filter(f -> (f[4] & 0xff) == 0xA8).reduce((a, b) -> b).get();
        assertEquals(a8.length - 5, a8[3]);
        bar = card(0).findViewById(R.id.bar);
        assertEquals(List.of("25", "℃"), List.of(ReflectionHelpers.getField(bar, "valueText"), ReflectionHelpers.getField(bar, "title")));

        set.findViewById(R.id.frame_interval).performClick();
        // Dragging the interval wheel up two items moves it from 5 to 15 min, and that value
        // reaches both the pref and the stub.
        rig.drag(ShadowDialog.getLatestDialog().findViewById(R.id.wheel_in), 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        rig.idle(500);
        assertEquals("15 min", Rig.text(set, R.id.tv_interval));
        assertEquals(15, SpUtils.getInt(rig.app, "SP_DEVICE_INTERVAL", 0));
        assertEquals(List.of(false, 15), List.of(rig.stub.fahrenheit(), rig.stub.interval()));
        set.findViewById(R.id.frame_language).performClick();
        assertEquals(LanguageActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void intervalWheelConfirmedUnmovedKeepsTheStoredInterval() {
        // Stored before Rig builds Home, so the settings screen opens showing 15 min.
        SpUtils.putInt(RuntimeEnvironment.getApplication(), "SP_DEVICE_INTERVAL", 15);
        rig = new Rig();
        rig.home.get().findViewById(R.id.iv_left).performClick();
        Activity set = rig.open(rig.home.get()).get();
        assertEquals("15 min", Rig.text(set, R.id.tv_interval));
        set.findViewById(R.id.frame_interval).performClick();
        rig.idle(100);
        // Confirming without a drag keeps both the shown and the stored interval at 15.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        assertEquals("15 min", Rig.text(set, R.id.tv_interval));
        assertEquals(15, SpUtils.getInt(rig.app, "SP_DEVICE_INTERVAL", 0));
    }

    @Test
    public void deletingTheDeviceUnbindsItAndGoesBackToTheScan() {
        rig = new Rig();
        HomeActivity home = rig.home.get();
        home.findViewById(R.id.iv_left).performClick();
        ActivityController<?> set = rig.open(home);
        // Home is stopped, as it would be under the settings screen.
        rig.home.pause().stop();
        set.get().findViewById(R.id.frame_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete this thermometer from the app?", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
        confirm.findViewById(R.id.btn_left).performClick();
        rig.idle(1000);
        // The last frame written has command 0xA2 at byte 4.
        assertEquals(0xA2, rig.stub.frames().get(rig.stub.frames().size() - 1)[4] & 0xff);
        assertTrue(!rig.stub.connected() && home.isFinishing() && set.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(set.get()).getNextStartedActivity().getComponent().getClassName());
        set.pause().stop().destroy();
        // The binding pref and the stored rows are checked only after both activities are
        // destroyed.
        rig.home.destroy();
        assertEquals("", SpUtils.getString(rig.app, "SP_BIND_DEVICE", null));
        assertEquals(List.of(0, 0), List.of(DBManage.getInstance().findAll(DeviceBean.class).size(),
                DBManage.getInstance().findAll(ProbeBean.class).size()));
    }

    private boolean pref(String key) {
        // A false result means the key was stored as false.
        return SpUtils.getBoolean(rig.app, key, true);
    }

    private String text(int probe, int id) {
        return ((TextView) card(probe).findViewById(id)).getText().toString();
    }

    /** The timer alarm of probe 0 shows, the A9 actions so far are these and the card is back to Start. */
    private void assertTimerAlarm(List<Integer> a9) {
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        assertEquals("CH1", ((TextView) alarm.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("The timer has ended", ((TextView) alarm.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(a9, a9(0));
        assertEquals("Start", text(0, R.id.item_btn));
    }

    private View card(int probe) {
        // Uses the RecyclerView child index, which matches the probe only while every card is laid
        // out from the top.
        return ((RecyclerView) rig.home.get().findViewById(R.id.recycler_list)).getChildAt(probe);
    }

    /** The actions of the A9 frames the app wrote for a probe. */
    private List<Integer> a9(int probe) {
        List<Integer> actions = new ArrayList<>();
        for (byte[] f : rig.stub.frames()) {
            // Byte 4 is the command, byte 5 the probe index and byte 6 the action.
            if ((f[4] & 0xff) == 0xA9 && f[5] == probe) {
                actions.add((int) f[6]);
            }
        }
        return actions;
    }

    /** A bound thermometer (two probes, the first at 25.0 °C) and Home connected to it. */
    static final class Rig {
        static final String MAC = "C4:7C:8D:6A:0F:01";
        final Application app = RuntimeEnvironment.getApplication();
        final ThermometerStub stub;
        final ActivityController<HomeActivity> home;

        /**
         * Saves a device with unit true under the bound address, builds Home, then allows 2.5 s of
         * app time before asserting the link is up.
         */
        Rig() {
            Host.up(app);
            stub = new ThermometerStub(MAC, 2);
            stub.setProbe(0, 250);
            stub.advertise(-50);
            DeviceBean device = new DeviceBean();
            device.setId(1);
            device.setName(ThermometerStub.NAME);
            device.setMac(MAC);
            device.setDeviceType(2);
            device.setUnit(true);
            DBManage.getInstance().save(device);
            SpUtils.putString(app, "SP_BIND_DEVICE", MAC);
            home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
            idle(2500);
            assertTrue(stub.connected());
        }

        /** Lets app time pass in steps, so that delayed work reposted meanwhile runs on time too. */
        void idle(long ms) {
            // For 120 ms the steps are 50, 50 and 20.
            for (long t = 0; t < ms; t += 50) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            }
        }

        /** Idles the main looper in small steps, with real time for the app's threads, until done. */
        void await(BooleanSupplier done) throws InterruptedException {
            // Gives up after 60 s of real time, and the final assertion then fails instead of
            // hanging.
            for (long end = System.nanoTime() + 60_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; ) {
                idle(20);
                // Real sleeping lets the app's own threads make progress between looper steps.
                Thread.sleep(5);
            }
            assertTrue(done.getAsBoolean());
        }

        static String text(Activity activity, int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }

        /** Builds the activity the parent asked for with startActivityForResult. */
        ActivityController<? extends Activity> open(Activity parent) {
            // The parent's latest startActivityForResult call names the class and the intent to
            // build.
            IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
            try {
                Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, started.intent).setup();
            } catch (ClassNotFoundException e) {
                // Rethrows as an AssertionError so callers need no throws clause.
                throw new AssertionError(e);
            }
        }

        /** The finished child goes and its result reaches the parent. */
        void back(Activity parent, ActivityController<?> child) {
            assertTrue(child.get().isFinishing());
            // The result code and data are read before the child is torn down.
            int code = shadowOf(child.get()).getResultCode();
            Intent data = shadowOf(child.get()).getResultIntent();
            child.pause().stop().destroy();
            // The child's intent is used to match the result to the parent's pending request.
            shadowOf(parent).receiveResult(child.get().getIntent(), code, data);
            idle(100);
        }

        /** Drags a wheel up by whole items, slowly enough that it settles without a fling. */
        void drag(View wheel, int items) {
            // Idles first so the wheel has been laid out and has a height.
            idle(100);
            float y = wheel.getHeight() / 2f;
            // Moves up from the middle by a fifth of the wheel's height per item. The 400 ms
            // between events keeps it a drag rather than a fling, and the 500 ms idle after lets
            // it settle.
            float to = y - items * wheel.getHeight() / 5f;
            long t = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 10, to, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 10, to, 0));
            idle(500);
        }
    }
}
