/*
 * Drives BleService under Robolectric through scanning, connecting, timeouts, scan retries and its
 * one-at-a-time GATT queue. ThermometerStub plays an advertising thermometer, Rec turns every
 * listener callback into a string in events, and Hold sits between the shadow GATT and the
 * service's callback to hold back completions. idle advances the main looper's clock by a set
 * amount, which makes timeouts exact to the millisecond; idleUntil polls in real time for work
 * that arrives from another thread.
 */
package com.rendatro.sdk.ble.single;

import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.stubs.ThermometerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest extends StaticReset {

    /**
     * Standard 16-bit UUIDs on the Bluetooth base UUID; 2902 is the Client Characteristic
     * Configuration descriptor, the descriptor a client writes to turn notifications on.
     */
    private static final UUID SVC = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID IO = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A new service is created for each test instance through Robolectric's service lifecycle.
     */
    private final BleService service = Robolectric.buildService(BleService.class).create().get();
    private final Rec rec = new Rec();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    {
        // Runs for each test, so the service always sees Bluetooth turned on.
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void scansConnectsRegistersNotifyWritesAndCloses() throws Exception {
        ThermometerStub stub = new ThermometerStub("C0:11:22:33:44:55", 2);
        stub.advertise(-58);
        service.init();
        service.setScanListener(rec);
        service.setBleCallback(rec);
        service.startScan(10);
        idleUntil(() -> rec.found != null);
        service.connect(rec.found, 10);
        // Connecting stops the running scan.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        idle(2000);
        assertTrue(service.isConnect());
        assertEquals(Arrays.asList("scan", "found BBQ F0 -58", "connected C0:11:22:33:44:55"), rec.events);

        byte[] a0 = {0x55, (byte) 0xAA, 1, 3, (byte) 0xA0, 5, 0, 0x58};
        service.queueWrite(ThermometerStub.SERVICE, ThermometerStub.DATA, a0, WRITE_TYPE_DEFAULT);
        idle(1000);
        assertArrayEquals(a0, stub.frames().get(0));
        // The write callback reports the written bytes in hex and status 0; the stub's
        // notification echoes A0 at the same byte as the command.
        assertTrue(rec.events.get(3).matches("write \\w+ 0"));
        assertTrue(rec.events.get(4), rec.events.get(4).matches("changed 55AA....A0.*"));

        // Ten more seconds bring no further events.
        idle(10000);
        assertEquals(5, rec.events.size());
        service.disConnect();
        idle(100);
        assertFalse(service.isConnect());
        assertEquals("disconnected C0:11:22:33:44:55 0", rec.events.get(5));
        service.close();
        assertTrue(shadowOf(shadowOf(stub.device()).getBluetoothGatts().get(0)).isClosed());
        // After close, a queued write never reaches the stub.
        service.queueWrite(ThermometerStub.SERVICE, ThermometerStub.DATA, a0, WRITE_TYPE_DEFAULT);
        assertEquals(1, stub.frames().size());
    }

    @Test
    public void scanFailureIsRetriedThreeTimesThenReported() throws Exception {
        service.init();
        service.setScanListener(rec);
        service.startScan(10);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        idleUntil(() -> !scanner.getScanCallbacks().isEmpty());
        ScanCallback platform = scanner.getScanCallbacks().iterator().next();
        for (int i = 0; i < 3; i++) {
            // The first three failures are retried, and each retry reports scan again; the fourth
            // failure is passed on with its code after exactly 1000 ms (999 ms is not enough).
            platform.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
            idle(1000);
            idleUntil(() -> !scanner.getActiveScans().isEmpty());
        }
        assertEquals(Arrays.asList("scan", "scan", "scan", "scan"), rec.events);
        platform.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        idle(999);
        assertEquals(4, rec.events.size());
        idle(1);
        assertEquals(Arrays.asList("scan", "scan", "scan", "scan", "scanFailed 2"), rec.events);
    }

    @Test
    public void scanRunsAgainAfterRemoveScanConfigAndTakesAResultWithoutRecord() throws Exception {
        service.init();
        // Scanning still starts without the scan config, and a result with no scan record still
        // reaches the listener.
        service.removeScanConfig();
        service.setScanListener(rec);
        service.startScan(10);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        idleUntil(() -> !scanner.getActiveScans().isEmpty());
        BluetoothDevice bare = adapter.getRemoteDevice("11:22:33:44:55:99");
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(bare, null, -70, 0));
        idle(10);
        assertEquals(bare, rec.found);
    }

    @Test
    public void connectFailsOnTimeoutAndOnDiscoveryError() {
        service.setBleCallback(rec);
        service.connect(adapter.getRemoteDevice("11:22:33:44:55:66"), 10);
        // With 10 passed, the connect timeout fires after exactly 10000 ms of looper time and
        // reports -255.
        idle(9999);
        assertTrue(rec.events.isEmpty());
        idle(1);
        assertEquals(Arrays.asList("failed 11:22:33:44:55:66 -255"), rec.events);

        BluetoothDevice device = adapter.getRemoteDevice("11:22:33:44:55:77");
        service.connect(device, 10);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle(600);
        // A failed service discovery reports -256 and then a disconnect with status 0.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        idle(10100);
        assertEquals(Arrays.asList("failed 11:22:33:44:55:66 -255", "failed 11:22:33:44:55:77 -256",
                "disconnected 11:22:33:44:55:77 0"), rec.events);

        // A link lost while connecting is reported once; closing or replacing an attempt reports nothing.
        device = adapter.getRemoteDevice("11:22:33:44:55:78");
        service.connect(device, 10);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        idle(10000);
        assertEquals("disconnected 11:22:33:44:55:78 0", rec.events.get(3));
        service.connect(adapter.getRemoteDevice("11:22:33:44:55:79"), 10);
        service.close();
        device = adapter.getRemoteDevice("11:22:33:44:55:7A");
        service.connect(device, 10);
        // Starting another device closes the pending attempt's GATT; neither that nor close adds
        // an event, so the count stays at 4.
        service.initDevice(adapter.getRemoteDevice("11:22:33:44:55:7B"), -60, null);
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        idle(10000);
        assertEquals(4, rec.events.size());
    }

    @Test
    public void queuedOperationsRunOneAtATime() {
        BluetoothDevice device = adapter.getRemoteDevice("11:22:33:44:55:88");
        service.setBleCallback(rec);
        service.connect(device, 10);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService svc = new BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic io = new BluetoothGattCharacteristic(IO, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        io.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(io);
        BluetoothGattCharacteristic second = new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        second.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(second);
        shadow.addDiscoverableService(svc);
        // Hold replaces the service's GATT callback before the link comes up, so discovery and the
        // notification setup pass straight through while write, read and RSSI completions wait.
        Hold hold = new Hold(shadow.getGattCallback());
        shadow.setGattCallback(hold);
        shadow.setRssi(-61);
        shadow.notifyConnection(device.getAddress());
        idle(1500);
        assertEquals(Arrays.asList("connected 11:22:33:44:55:88"), rec.events);
        // Connecting ends with a descriptor write that turns notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadow.getLatestWrittenBytes());

        service.queueWrite(SVC, IO, new byte[]{1}, WRITE_TYPE_DEFAULT);
        service.queueWrite(SVC, IO, new byte[]{2}, WRITE_TYPE_DEFAULT);
        service.queueRead(SVC, IO);
        service.updateRssi();
        // Four operations are queued but only the first has reached the device; each release
        // completes one and starts the next.
        assertEquals(Arrays.asList("write 01"), hold.started);
        hold.release();
        assertEquals(Arrays.asList("write 01", "write 02"), hold.started);
        hold.release();
        // The read returns 02, the value left by the second write; Rec has no read callback, so
        // the read adds no event.
        assertEquals(Arrays.asList("write 01", "write 02", "read 02"), hold.started);
        hold.release();
        assertEquals(Arrays.asList("write 01", "write 02", "read 02", "rssi"), hold.started);
        hold.release();
        // requestMtu is called on the GATT directly, and its result reaches the listener as mtu
        // 247 0.
        assertTrue(service.getBluetoothGatt().requestMtu(247));
        idle(10);
        assertEquals(Arrays.asList("connected 11:22:33:44:55:88", "write 01 0", "write 02 0", "rssi -61 0", "mtu 247 0"),
                rec.events);
    }

    private static void idle(long ms) {
        // Runs everything due on the main looper within ms of simulated time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Sleeps in real time so work on other threads can post to the main looper, giving up
        // after 300 rounds (about 3 seconds) and failing the assertion.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String hex(byte[] v) {
        StringBuilder sb = new StringBuilder();
        for (byte b : v) {
            // Masking with 0xff keeps a negative byte to two digits: (byte) 0xAA prints AA.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** Holds each GATT operation's completion until released, as a slow device would. */
    private static class Hold extends BluetoothGattCallback {
        /**
         * The service's own GATT callback, which every held or forwarded completion reaches.
         */
        final BluetoothGattCallback app;
        /**
         * The operations the device has started, in order, whether or not they have completed.
         */
        final List<String> started = new ArrayList<>();
        final LinkedList<Runnable> held = new LinkedList<>();

        Hold(BluetoothGattCallback app) {
            this.app = app;
        }

        /**
         * Completes the oldest held operation and then runs the main looper, so the service can
         * start its next queued one.
         */
        void release() {
            held.remove().run();
            shadowOf(getMainLooper()).idle();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            started.add("write " + hex(c.getValue()));
            // The completion is stored, not delivered, so the service's queue stays busy until
            // release.
            held.add(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            started.add("read " + hex(value));
            held.add(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            started.add("rssi");
            held.add(() -> app.onReadRemoteRssi(g, rssi, status));
        }
    }

    private static class Rec implements ScanListener, BleCallback {
        final List<String> events = new ArrayList<>();
        BluetoothDevice found;

        @Override
        public void startScan() {
            events.add("scan");
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only the first scan result is recorded, so later advertisements neither change found
            // nor add events.
            if (found == null) {
                found = device;
                events.add("found " + device.getName() + " " + rssi);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            events.add("scanFailed " + errorCode);
        }

        @Override
        public void onStopScan() {
        }

        @Override
        public void onConnected(String mac) {
            events.add("connected " + mac);
        }

        @Override
        public void onConnectedFailed(String mac, int state) {
            events.add("failed " + mac + " " + state);
        }

        @Override
        public void onDisConnected(String mac, int state) {
            events.add("disconnected " + mac + " " + state);
        }

        @Override
        public void onCharacteristicChanged(String mac, byte[] value) {
            events.add("changed " + hex(value));
        }

        @Override
        public void onCharacteristicWrite(String mac, UUID uuid, byte[] value, int status) {
            events.add("write " + hex(value) + " " + status);
        }

        @Override
        public void onRssi(int rssi, int status) {
            events.add("rssi " + rssi + " " + status);
        }

        @Override
        public void onMtuChanged(int mtu, int status) {
            events.add("mtu " + mtu + " " + status);
        }
    }
}
