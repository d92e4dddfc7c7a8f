/*
 * STAND-IN: the "BBQ F0" BLE thermometer, which can't be had here. A plain peripheral on
 * Robolectric's Bluetooth shadows, written from the app's own frames (MainActivity, HomeActivity),
 * not from the maker's firmware. It advertises, takes the app's GATT connection, offers service
 * cee0 (characteristic cee1: write, notify, 0x2902) and the DFU service, and answers the device
 * protocol from its own state. Its clock is the main looper's, so app time drives it.
 */
package com.torsavik.thermometer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A thermometer with a number of probes whose temperatures (tenths of °C) its caller sets. Every
 * frame written to it is checked (header 55 AA, XOR last byte) and kept; DFU frames are checked
 * (sequence, checksum) and their 16 data bytes put together. Create it on the test's main thread
 * after Bluetooth is on.
 */
public class ThermometerStub {

    public static final String NAME = "BBQ F0";
    public static final UUID SERVICE = UUID.fromString("0000cee0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("0000cee1-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
    public static final UUID DFU_DATA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1913");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Hardware and software version bytes of the A0 answer ("1.2"). */
    private static final int HW = 1, SW = 2;
    private static final int UNPLUGGED = Integer.MIN_VALUE;
    /** Target types of A3. */
    private static final int RANGE = 0, OFF = 2;
    /** Alarm types of A5. */
    private static final int LOW_BATTERY = 1, BELOW_MIN = 3, REACHED = 4;
    private static final long PERIOD_MS = 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final int[] temps;
    /** Per probe {type, max, min} as the app set it with A3. */
    private final int[][] targets;
    /** Per probe the sounding alarm type, 0 for none. */
    private final int[] alarms;
    private final boolean[] acked;
    /** Set while a probe's alarm condition has already been raised (or stopped) once. */
    private final boolean[] raised;
    private final int[] timers;
    private int battery = 90;
    private boolean fahrenheit = true;
    private boolean buzzer = true;
    private int interval = 5;
    private int seq;

    private ScanResult advertised;
    private BluetoothGatt gatt;
    private Link link;
    private BluetoothGattCharacteristic data;
    private boolean notifying;

    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int rejected;

    public ThermometerStub(String address, int probes) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        temps = new int[probes];
        Arrays.fill(temps, UNPLUGGED);
        targets = new int[probes][];
        for (int i = 0; i < probes; i++) {
            targets[i] = new int[]{OFF, 0, 0};
        }
        alarms = new int[probes];
        acked = new boolean[probes];
        raised = new boolean[probes];
        timers = new int[probes];
    }

    /** Makes the thermometer seen by running scans and every scan started from now on (until dropLink). */
    public void advertise(int rssi) {
        byte[] record = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xE0, (byte) 0xCE,
                0x05, (byte) 0xFF, 0x43, 0x58, 0x57, 0x42,
                0x07, 0x09, 'B', 'B', 'Q', ' ', 'F', '0'};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        scanResults().remove(advertised);
        advertised = result;
        shadowOf(scanner()).addScanResult(result);
        // Scans already running hear it too.
        for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Plugs probe index in (if it was not) at tenthsC tenths of °C. */
    public void setProbe(int index, int tenthsC) {
        temps[index] = tenthsC;
    }

    public void unplug(int index) {
        temps[index] = UNPLUGGED;
    }

    /** Drops the battery to percent and sends the low-battery alarm. */
    public void raiseLowBattery(int percent) {
        battery = percent;
        send(0xA5, 0, LOW_BATTERY);
    }

    /**
     * The thermometer goes out of range: scans no longer see it and an open link breaks. advertise
     * brings it back.
     */
    public void dropLink() {
        scanResults().remove(advertised);
        endLink();
    }

    private void endLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private static BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    /** The results the shadow scanner hands to each scan it starts. */
    private static Set<?> scanResults() {
        return ReflectionHelpers.getField(shadowOf(scanner()), "scanResults");
    }

    public BluetoothDevice device() {
        return device;
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Every well-formed frame written to cee1, oldest first. */
    public List<byte[]> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** Frames and DFU frames refused (bad header, XOR, sequence or checksum). */
    public synchronized int rejected() {
        return rejected;
    }

    /** The firmware received over DFU so far, in 16-byte blocks (the last one zero-padded). */
    public synchronized byte[] firmware() {
        return firmware.toByteArray();
    }

    /** {type (0 range, 1 max, 2 off), max, min} of probe index, tenths of °C. */
    public int[] target(int index) {
        return targets[index].clone();
    }

    /** The alarm type sounding on probe index (3 below min, 4 reached), 0 for none. */
    public int alarm(int index) {
        return alarms[index];
    }

    /** The last A9 action on probe index (0 stop-ack, 1 ended, 2 start, 3 stop). */
    public int timer(int index) {
        return timers[index];
    }

    public boolean fahrenheit() {
        return fahrenheit;
    }

    public boolean buzzer() {
        return buzzer;
    }

    public int interval() {
        return interval;
    }

    /** The app called connectGatt: offer the services, see its callbacks, come up a moment later. */
    private void onConnectGatt(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(DFU_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(dfu);
        shadow.allowCharacteristicNotification(data);
        link = new Link(shadow.getGattCallback());
        shadow.setGattCallback(link);
        gatt = newGatt;
        notifying = false;
        main.post(() -> {
            if (!shadow.isConnected() && !shadow.isClosed()) {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /** Sits between the shadow gatt and the app's callback, so the device sees every write. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothProfile.STATE_CONNECTED && this == link) {
                notifying = false;
                main.removeCallbacks(tick);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            boolean ok = DFU_DATA.equals(c.getUuid()) ? onDfuFrame(value) : onFrame(value);
            app.onCharacteristicWrite(g, c, ok ? status : BluetoothGatt.GATT_FAILURE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CLIENT_CONFIG.equals(d.getUuid()) && this == link) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    private boolean onFrame(byte[] value) {
        if (value == null || value.length < 6 || (value[0] & 0xff) != 0x55 || (value[1] & 0xff) != 0xAA
                || xor(value, value.length - 1) != value[value.length - 1]) {
            synchronized (this) {
                rejected++;
            }
            return false;
        }
        final byte[] frame = value.clone();
        frames.add(frame);
        main.post(() -> handle(frame));
        return true;
    }

    /** Answers one checked frame, on the main looper. */
    private void handle(byte[] f) {
        int id = f[5] & 0xff;
        boolean probe = id < temps.length;
        switch (f[4] & 0xff) {
            case 0xA0:
                // Byte 9: probe count when asked with 05 (binding), the buzzer otherwise.
                send(0xA0, battery, HW, SW, fahrenheit ? 1 : 0, id == 0x05 ? temps.length : (buzzer ? 0 : 1));
                break;
            case 0xA1:
                main.removeCallbacks(tick);
                main.post(tick);
                break;
            case 0xA2:
                main.removeCallbacks(tick);
                main.post(this::endLink);
                break;
            case 0xA3:
                if (probe) {
                    targets[id] = new int[]{f[6] & 0xff, temp(f, 7), temp(f, 9)};
                    alarms[id] = 0;
                    // A range alarms on falling below its minimum, not on starting below it.
                    raised[id] = condition(id) == BELOW_MIN;
                }
                break;
            case 0xA5:
                if (probe) {
                    alarms[id] = 0;
                }
                break;
            case 0xA6:
                fahrenheit = id != 0;
                interval = f[6] & 0xff;
                send(0xA6, 0);
                break;
            case 0xA7:
                if (probe && alarms[id] == (f[6] & 0xff)) {
                    acked[id] = true;
                }
                break;
            case 0xA8:
                buzzer = id == 0;
                send(0xA8, 0);
                break;
            case 0xA9:
                if (probe) {
                    timers[id] = f[6] & 0xff;
                    // Start and stop are confirmed; ended (1) and its ack (0) are not.
                    if (timers[id] >= 2) {
                        send(0xA9, id, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Sends the temperatures, then raises or repeats each probe's unacknowledged alarm. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int[] bytes = new int[temps.length * 2];
            for (int i = 0; i < temps.length; i++) {
                int[] t = temps[i] == UNPLUGGED ? new int[]{0xff, 0xff} : encode(temps[i]);
                bytes[i * 2] = t[0];
                bytes[i * 2 + 1] = t[1];
            }
            send(0xA1, bytes);
            for (int i = 0; i < temps.length; i++) {
                int condition = condition(i);
                if (condition == 0) {
                    raised[i] = false;
                } else if (alarms[i] == 0 && !raised[i]) {
                    alarms[i] = condition;
                    acked[i] = false;
                    raised[i] = true;
                }
                if (alarms[i] != 0 && !acked[i]) {
                    int[] t = encode(temps[i] == UNPLUGGED ? 0 : temps[i]);
                    send(0xA5, i, alarms[i], t[0], t[1]);
                }
            }
            main.postDelayed(this, PERIOD_MS);
        }
    };

    /** REACHED or BELOW_MIN if probe index is in that state against its target, else 0. */
    private int condition(int index) {
        int[] t = targets[index];
        int temp = temps[index];
        if (temp == UNPLUGGED || t[0] == OFF) {
            return 0;
        }
        if (temp >= t[1]) {
            return REACHED;
        }
        return t[0] == RANGE && temp < t[2] ? BELOW_MIN : 0;
    }

    private synchronized boolean onDfuFrame(byte[] f) {
        boolean ok = f != null && f.length == 20 && (f[2] & 0xff) == 0xff;
        if (ok) {
            int sn = (f[0] & 0xff) | (f[1] & 0xff) << 8;
            int sum = 0xff + (f[0] & 0xff) + (f[1] & 0xff);
            for (int i = 4; i < 20; i++) {
                sum += f[i] & 0xff;
            }
            ok = 0xff - (sum & 0xff) == (f[3] & 0xff);
            if (ok && sn == 0) {
                firmware.reset();
            }
            ok &= sn == firmware.size() / 16;
            if (ok) {
                firmware.write(f, 4, 16);
            }
        }
        if (!ok) {
            rejected++;
        }
        return ok;
    }

    /** Notifies one frame 55 AA seq len cmd data xor, len counting cmd and data. */
    private void send(int cmd, int... payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) seq++;
        f[3] = (byte) (payload.length + 1);
        f[4] = (byte) cmd;
        for (int i = 0; i < payload.length; i++) {
            f[5 + i] = (byte) payload[i];
        }
        f[f.length - 1] = xor(f, f.length - 1);
        if (link != null && notifying) {
            data.setValue(f);
            link.app.onCharacteristicChanged(gatt, data, f);
        }
    }

    private static byte xor(byte[] f, int count) {
        byte x = 0;
        for (int i = 0; i < count; i++) {
            x ^= f[i];
        }
        return x;
    }

    /** Tenths of °C as two bytes, the sign in bit 7 of the high byte. */
    private static int[] encode(int tenths) {
        int abs = Math.abs(tenths);
        return new int[]{(abs >> 8) & 0x7f | (tenths < 0 ? 0x80 : 0), abs & 0xff};
    }

    private static int temp(byte[] f, int at) {
        int abs = (f[at] & 0x7f) << 8 | f[at + 1] & 0xff;
        return (f[at] & 0x80) != 0 ? -abs : abs;
    }
}
