/*
 * Wraps one BluetoothDevice and its BluetoothGatt: connect() opens the link, and the system
 * answers on gattCallback, which sets connected and passes events on to the BleDeviceListener.
 * Queued operations are held in queue, with busy guarded by the same lock. The callbacks for
 * write, read, descriptor write and RSSI each call nextOperation, so each of these completions
 * lets the next queued operation start. A disconnect or close() empties the queue and clears busy,
 * so work queued later starts at once instead of waiting for a callback that will not come.
 */
package com.rendatro.sdk.ble.single;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT client for one device. Events go to the BleDeviceListener on the binder thread. The queue*
 * calls run one GATT operation at a time: the next starts when the previous one's callback came
 * back, or at once if it could not be started.
 */
public class Peripheral {

    /**
     * Descriptor UUID through which setNotify switches notifications and onDescriptorWrite
     * recognises that write.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private BluetoothGatt gatt;
    private BleDeviceListener listener;
    /**
     * Volatile because it is written from the GATT callbacks and may be read by isConnect() on
     * other threads.
     */
    private volatile boolean connected;

    /** One queued GATT operation; returns false if it could not be started. */
    private interface GattOperation {
        boolean start();
    }

    /**
     * Pending operations in FIFO order; both queue and busy are read and changed only while
     * holding this list's lock.
     */
    private final LinkedList<GattOperation> queue = new LinkedList<>();
    /**
     * True while a started operation still awaits its callback; it stays false when the queue is
     * empty.
     */
    private boolean busy;

    public Peripheral(Context context, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.context = context;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public void setBleDeviceListener(BleDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * autoConnect is false, so this makes one direct attempt; from API 23 the LE transport is
     * requested explicitly. The outcome arrives in onConnectionStateChange.
     */
    public void connect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
    }

    /**
     * Only asks the link to drop; gatt stays open, so onConnectionStateChange still reports
     * STATE_DISCONNECTED, which clears the queue.
     */
    public void disConnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Releases the gatt. No disconnect callback follows.
     */
    public void close() {
        connected = false;
        clearQueue();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public boolean isConnect() {
        return connected;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting or disconnecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                if (listener != null) {
                    listener.onConnected(getAddress());
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // Pending operations are dropped because their callbacks will not arrive once the
                // link is down.
                clearQueue();
                if (listener != null) {
                    listener.onDisConnected(getAddress(), status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (listener != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onServicesDiscovered(gatt, status);
                } else {
                    listener.onServicesFailed(gatt, status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (listener != null) {
                listener.onCharacteristicChanged(gatt, characteristic);
            }
        }

        // The listener sees the write result before nextOperation starts the next queued
        // operation.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (listener != null) {
                listener.onCharacteristicWrite(characteristic, status);
            }
            nextOperation();
        }

        // A read result is not passed to the listener; this callback only advances the queue.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            nextOperation();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A successful 0x2902 write with the enable value means notifications are on.
            if (listener != null && status == BluetoothGatt.GATT_SUCCESS
                    && CLIENT_CONFIG.equals(descriptor.getUuid())) {
                listener.registerNotifyCallback(
                        Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            }
            nextOperation();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (listener != null) {
                listener.onRssi(rssi, status);
            }
            nextOperation();
        }

        // Does not call nextOperation; no MTU request goes through the queue.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (listener != null) {
                listener.onMtuChanged(mtu, status);
            }
        }
    };

    /**
     * Returns null when there is no gatt, the service is not among the discovered ones, or it
     * lacks that characteristic.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    /**
     * Writes at once, outside the queue.
     */
    public boolean write(UUID serviceUUID, UUID characteristicUUID, byte[] data, int writeType) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        return characteristic != null && write(characteristic.getService(), characteristic, data, writeType);
    }

    /**
     * The service argument is not used; only gatt and the characteristic decide the outcome.
     * Returns false when there is no gatt, no characteristic, or the write could not be started.
     */
    public boolean write(BluetoothGattService service, BluetoothGattCharacteristic characteristic,
                         byte[] data, int writeType) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        characteristic.setWriteType(writeType);
        return gatt.writeCharacteristic(characteristic);
    }

    private boolean read(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        return characteristic != null && gatt.readCharacteristic(characteristic);
    }

    /**
     * Turns notifications on or off locally and writes the matching value to the 0x2902 descriptor.
     */
    private boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        // Notification is switched locally before the descriptor is looked up, so a missing
        // descriptor returns false with the local setting already changed.
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return false;
        }
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    public void queueWrite(final UUID serviceUUID, final UUID characteristicUUID, final byte[] data, final int writeType) {
        queue(() -> write(serviceUUID, characteristicUUID, data, writeType));
    }

    public void queueRead(final UUID serviceUUID, final UUID characteristicUUID) {
        queue(() -> read(serviceUUID, characteristicUUID));
    }

    public void queueRegisterNotifyCallback(final UUID serviceUUID, final UUID characteristicUUID) {
        queue(() -> setNotify(serviceUUID, characteristicUUID, true));
    }

    public void queueRemoveNotifyCallback(final UUID serviceUUID, final UUID characteristicUUID) {
        queue(() -> setNotify(serviceUUID, characteristicUUID, false));
    }

    public void queueReadRSSI() {
        queue(() -> gatt != null && gatt.readRemoteRssi());
    }

    /**
     * nextOperation runs outside the lock, so start() never runs while holding it. When busy is
     * set, the pending callback will take this operation later.
     */
    private void queue(GattOperation operation) {
        synchronized (queue) {
            queue.add(operation);
            if (busy) {
                return;
            }
        }
        nextOperation();
    }

    /**
     * Starts queued operations until one is under way or the queue is empty.
     */
    private void nextOperation() {
        // Example: queue [A, B] where A.start() returns false: A is polled and fails, B is polled
        // with busy true, and if it starts we return and wait for its callback. Once the queue is
        // empty, busy is false.
        while (true) {
            GattOperation operation;
            synchronized (queue) {
                operation = queue.poll();
                busy = operation != null;
                if (!busy) {
                    return;
                }
            }
            if (operation.start()) {
                return;
            }
        }
    }

    /**
     * Called on close and on disconnect.
     */
    private void clearQueue() {
        synchronized (queue) {
            queue.clear();
            busy = false;
        }
    }
}
