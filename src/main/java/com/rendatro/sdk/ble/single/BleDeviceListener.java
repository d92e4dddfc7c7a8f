/*
 * Lower-level connection events than BleCallback: notifications and writes arrive as Android
 * BluetoothGatt and BluetoothGattCharacteristic objects instead of MAC strings and byte arrays,
 * and it adds service-discovery outcomes plus registerNotifyCallback to register or unregister the
 * notification callback.
 */
package com.rendatro.sdk.ble.single;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface BleDeviceListener {

    //连接成功
    void onConnected(String macAddress);
    //注册或注销通知回调
    void registerNotifyCallback(boolean b);
    //断开连接
    void onDisConnected(String macAddress, int state);

    //发现服务
    void onServicesDiscovered(BluetoothGatt gatt, int state);

    //发现服务失败
    void onServicesFailed(BluetoothGatt gatt, int status);

    //返回ble 信号值
    void onRssi(int rssi, int status);
    //MTU 手机与蓝牙之间传输的数据包的长度
    void onMtuChanged(int mtu, int status);

    //生数据
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    //蓝牙写
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic,int status);
}
