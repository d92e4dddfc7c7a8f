/*
 * Events one BLE connection reports to the app: connection results keyed by MAC address, raw
 * notified bytes, write outcomes with their service UUID, and RSSI and MTU results, which carry
 * only a status and no address.
 */
package com.rendatro.sdk.ble.single;

import java.util.UUID;

public interface BleCallback {
    //连接成功
    void onConnected(String macAddress);

    //连接失败
    void onConnectedFailed(String macAddress, int state);

    //断开连接
    void onDisConnected(String macAddress, int state);

    //生数据
    void onCharacteristicChanged(String macAddress,byte[] value);

    //写入特征值结果
    void onCharacteristicWrite(String macAddress, UUID serviceUUID, byte[] value, int status);

    //返回ble 信号值
    void onRssi(int rssi, int status);
    //MTU 手机与蓝牙之间传输的数据包的长度
    void onMtuChanged(int mtu, int status);

}
