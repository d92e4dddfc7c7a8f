/*
 * Scan events from BleService: start, each result, and failure after retries run out.
 */
package com.rendatro.sdk.ble.single;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
    void startScan();
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
    void onScanFailed(int errorCode);
    void onStopScan();
}
