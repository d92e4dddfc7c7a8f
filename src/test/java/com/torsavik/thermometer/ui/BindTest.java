/*
 * Drives the scan-and-bind screen end to end on Robolectric. Advertised or injected scan results
 * reach MainActivity through the shadow BLE scanner, and a tap binds the device and hands over to
 * HomeActivity. The tests cover the list filter, rescan throttling, the Bluetooth and location
 * prompts, and the failure and timeout paths. The idle helpers advance the main looper in small
 * steps while giving the app's own threads real time. Of the waits, only idleUntil fails a test
 * when its condition never holds.
 */
package com.torsavik.thermometer.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.dialog.DeleteDialog;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.stubs.Host;
import com.torsavik.thermometer.stubs.ThermometerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BindTest extends StaticReset {

    static final String ADDR = "C4:7C:8D:6A:0F:01";
    final Application app = RuntimeEnvironment.getApplication();

    /** App time passes in 10 ms steps, with real time for the app's own threads. */
    static void idle(long ms) {
        // Each 10 ms of looper time is paired with a 1 ms real park, so work posted from other
        // threads can land before the next step. A call covers ms rounded up to a multiple of 10.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(1_000_000);
        }
    }

    static void idleUntil(BooleanSupplier done) {
        // Runs at most 3000 rounds of 10 ms, which is 30 s of app time, before the final check
        // fails the test. A condition that is already true returns at once.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            idle(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsTheThermometerAndBindsTheTappedOne() {
        Host.up(app);
        ThermometerStub stub = new ThermometerStub(ADDR, 4);
        stub.advertise(-72);
        ActivityController<MainActivity> scan = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity main = scan.get();
        RecyclerView list = main.findViewById(R.id.recycler_list);
        // The stub shows up as a single row. Its −72 strength is expected to pick the third signal
        // icon, and the scan animation to be hidden.
        idleUntil(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("BBQ F0", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        assertEquals(R.mipmap.ble_signal3, shadowOf(((ImageView) row.findViewById(R.id.iv_rssi)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.frame_scan_anim).getVisibility());

        // Tapping shows a wait dialog, which stays until the bind completes and the activity
        // finishes itself.
        row.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> main.isFinishing());
        // The first frame written to the stub ends in 0x58, the XOR of the seven bytes before it,
        // as worked out in SdkUtilsTest.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 1, 3, (byte) 0xA0, 5, 0, 0x58}, stub.frames().get(0));
        // Binding saves exactly one DeviceBean, with type 4 as the stub was built, battery 90 and
        // version 12. It also stores the address, the type and the unit flag in shared
        // preferences.
        List<DeviceBean> saved = DBManage.getInstance().findAll(DeviceBean.class);
        assertEquals(1, saved.size());
        assertEquals(ADDR, ReflectionHelpers.getField(saved.get(0), "mac"));
        assertEquals("BBQ F0", saved.get(0).getName());
        assertEquals(4, saved.get(0).getDeviceType());
        assertEquals(90, saved.get(0).getBattery());
        assertEquals(12, saved.get(0).getVersionCode());
        assertEquals(ADDR, SpUtils.getString(app, "SP_BIND_DEVICE", ""));
        assertEquals(4, SpUtils.getInt(app, "SP_DEVICE_TYPE", 0));
        assertTrue(SpUtils.getBoolean(app, "SP_DEVICE_UNIT", false));
        // Home is only requested through an intent here, so the test builds it from that intent
        // below.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Home opens while the finished scan list is destroyed, then follows the live probes.
        scan.pause();
        // Pausing the list, creating Home, then stopping and destroying the list follows the order
        // Android uses when one activity replaces another.
        HomeActivity dash = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        scan.stop().destroy();
        RecyclerView cards = dash.findViewById(R.id.recycler_list);
        // Probe 0 at 655 must show as "150" on the first card. This matches 65.5 °C = 149.9 °F
        // rounded, with the Fahrenheit unit flag saved above.
        stub.setProbe(0, 655);
        idleUntil(() -> cards.getChildCount() > 0 && "150".equals(ReflectionHelpers.getField(cards.getChildAt(0).findViewById(R.id.bar), "valueText")));
    }

    /**
     * Returns only once a scan is running, so later injected results have a callback to reach.
     */
    MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idleUntil(() -> !scanner().getActiveScans().isEmpty());
        return main;
    }

    /** A scan result with a 31-byte record whose bytes 9..12 are mark. */
    static ScanResult result(String address, String name, int... mark) {
        // The shadow gives the remote device its name, which is what the name filter reads.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        // The record is zero-padded to 31 bytes, and with fewer than four mark values the
        // remaining mark bytes stay zero.
        byte[] record = new byte[31];
        System.arraycopy(new byte[]{2, 1, 6, 7, -1, 0, 0, 0, 0}, 0, record, 0, 9);
        for (int i = 0; i < mark.length; i++) {
            record[9 + i] = (byte) mark[i];
        }
        // Signal strength is fixed at −50 and the timestamp at 0.
        return new ScanResult(d, ScanRecord.parseFromBytes(record), -50, 0);
    }

    static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** Running scans see r. */
    static void see(ScanResult r) {
        // Results go straight to every registered callback, bypassing the scanner's queue. The 50
        // ms idle then lets the list redraw.
        for (ScanCallback c : scanner().getScanCallbacks()) {
            c.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
        idle(50);
    }

    static List<String> listed(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_list);
        // Only rows that are currently laid out are read, after 50 ms of idling.
        idle(50);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsByNameAnyCaseOrByScanRecordMark() {
        Host.up(app);
        MainActivity main = start();
        // Device 1 matches by name in any case, and device 2 by its four mark bytes. Device 3
        // differs in the last mark byte, and device 4 differs in the first and its name lacks
        // "F0". Seeing device 1 again adds no second row.
        see(result("00:00:00:00:00:01", "my bbq f0 probe"));
        see(result("00:00:00:00:00:02", "Grill", 0x43, 0x58, 0x57, 0x42));
        see(result("00:00:00:00:00:03", "Grill", 0x43, 0x58, 0x57, 0x43));
        see(result("00:00:00:00:00:04", "BBQ F", 0x42, 0x58, 0x57, 0x42));
        see(result("00:00:00:00:00:01", "my bbq f0 probe"));
        assertEquals(Arrays.asList("my bbq f0 probe", "Grill"), listed(main));
    }

    @Test
    public void rescanButtonRestartsTheScanAtMostOncePerThreeSeconds() throws Exception {
        Host.up(app);
        MainActivity main = start();
        see(result("00:00:00:00:00:01", "BBQ F0"));
        View rescan = main.findViewById(R.id.iv_right);
        assertEquals(View.VISIBLE, rescan.getVisibility());
        // A queued result is delivered only when a scan starts, so it appears only if the click
        // really restarts scanning.
        scanner().addScanResult(result("00:00:00:00:00:02", "BBQ F0 b"));
        rescan.performClick();
        idleUntil(() -> listed(main).size() == 2);
        scanner().addScanResult(result("00:00:00:00:00:03", "BBQ F0 c"));
        // Within three seconds, a second click shows the scanning toast instead, and the queued
        // third device stays unlisted.
        rescan.performClick();
        idle(500);
        assertEquals(app.getString(R.string.scanning), ShadowToast.getTextOfLatestToast());
        assertEquals(2, listed(main).size());
        // The app's throttle reads the wall clock.
        Thread.sleep(3000);
        rescan.performClick();
        // After three seconds the click restarts the scan and the queued device appears. The
        // throttled click produced the only toast.
        idleUntil(() -> listed(main).size() == 3);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenLocationOffOffersItsSettings() {
        Host.up(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the activity asks the system to enable it under its own request
        // code.
        shadowOf(adapter).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle(100);
        ShadowLocationManager location = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        // Both location providers are switched off after start, so the location check only matters
        // once Bluetooth is on.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(MainActivity.REQUEST_ENABLE_BLUETOOTH, ask.requestCode);

        shadowOf(adapter).setEnabled(true);
        // On the STATE_ON broadcast, with location still off, the location prompt appears. Its
        // right button opens location settings for a result.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(100);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof DeleteDialog && prompt.isShowing());
        assertEquals(app.getString(R.string.location), ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString());
        prompt.findViewById(R.id.btn_right).performClick();
        ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ask.intent.getAction());

        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Even a cancelled result leads to a scan once a provider is enabled.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        idleUntil(() -> !scanner().getActiveScans().isEmpty());
    }

    @Test
    public void scanFailureIsToldAndAConnectTimeoutHidesTheWaitDialog() {
        Host.up(app);
        MainActivity main = start();
        // Each of four rounds waits for the scan to be back, fails every callback with an internal
        // error, and lets 1.1 s pass. Afterwards the Bluetooth error toast is the latest one.
        for (int i = 0; i < 4; i++) {
            idleUntil(() -> !scanner().getActiveScans().isEmpty());
            for (ScanCallback c : scanner().getScanCallbacks()) {
                c.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            }
            idle(1100);
        }
        assertEquals(app.getString(R.string.ble_error), ShadowToast.getTextOfLatestToast());

        see(result("00:00:00:00:00:09", "BBQ F0"));
        ((RecyclerView) main.findViewById(R.id.recycler_list)).getChildAt(0).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        // A four-byte notification from the tapped device does not end the wait.
        main.callback.onCharacteristicChanged("00:00:00:00:00:09", new byte[]{0x55, (byte) 0xAA, 1, 3});
        // The wait dialog is still up at 19.9 s and gone by 20.1 s, so the connect timeout lies
        // between the two. Afterwards the rescan button is back, the list is kept and the activity
        // stays open.
        idle(19900);
        assertTrue(wait.isShowing());
        idle(200);
        assertFalse(wait.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_right).getVisibility());
        assertEquals(Arrays.asList("BBQ F0"), listed(main));
        assertFalse(main.isFinishing());
    }
}
