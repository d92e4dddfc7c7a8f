/*
 * Runs one BLE link as a bound service: it scans, builds a single Peripheral for the chosen
 * device, and passes that link's events on to the app. Scan callbacks and BleDeviceListener
 * callbacks are turned into messages on mHandler, so onHandleMessage delivers them to ScanListener
 * and BleCallback on the main thread, in the order they were posted. A connection runs in a fixed
 * order: connect arms a timeout, onConnected schedules service discovery, success queues one
 * notification registration per notifying characteristic, and the first registration cancels the
 * timeout and reports onConnected. init must run before scanning, since it fetches the adapter and
 * builds the scan callbacks.
 */
package com.rendatro.sdk.ble.single;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class BleService extends Service{

    private Handler mHandler;
    private static final String TAG = "BleService";
    /**
     * Static, so it is shared by every instance; in this class only the REQUEST_CONFIG case writes
     * it (to MTU_4_2), and nothing here reads it.
     */
    public static int MTU = 20;//默认为20
    public static final int MTU_5_0 = 251;
    public static final int  MTU_4_2 = 31;
    Peripheral mPeripheral;
    private BluetoothAdapter mBluetoothAdapter;//手机蓝牙适配器
    private int connected_count = 0;             // 连接的设备数量
    /**
     * Set true once startScan passes its adapter check, and false by stopScan, onConnected and
     * onDisConnected; connect reads it to decide whether to stop a scan before connecting.
     */
    private boolean isScaning = false; //是否正在扫描
    private boolean isConnecting = false; //是否正在连接外设
    ScanListener scanListener;
    BluetoothLeScanner scanner;
    BleCallback bleCallback;
    private int mRssi;
    private boolean autoConnect = false; //是否自动连接设备



    /**
     * Message codes for mHandler, switched on in onHandleMessage; listener callbacks send them
     * instead of calling BleCallback directly, so every report runs on the handler's thread.
     */
    public static final int CONNECTED_DISCOVER_SERVICES_WHAT = 101;  // 连接成功后开始查找服务
    public static final int DISCONNECTED_WHAT = 102;  //  断开设备连接信息
    public static final int GATT_SERVICE_SUCCESS_WHAT = 103;  //  设备查找服务回调成功
    public static final int GATT_SERVICE_ERROR_WHAT = 104;  //  设备查找服务回调失败
    public static final int CONNECTED_TIMEOUT_WHAT = 105;  //  设备连接超时
    public static final int GATT_CHARACTERISTIC_WHAT = 106;  //  返回从机发送回来的数据
    public static final int READ_RSSI_WHAT = 107;  //  返回读取到的信号强度
    public static final int REGISTER_NOTIFY_CALLBACK_WHAT = 108;  //  返回注册通知回调信息
    public static final int GATT_MTU_WHAT = 109;  //  返回mtu值
    public static final int STOP_SCAN_WHAT = 110;  //  停止蓝牙扫描
    public static final int REQUEST_CONFIG = 111; //修改手机蓝牙配置回调
    public static final int GATT_WRITE_WHAT = 112; //写数据回调

    public static final int SCAN_ERROR_COUNT_WHAT = 113; //扫描失败情况发生次数统计
    public static final int SCAN_ERROR_WHAT = 114; //扫描失败情况
    /**
     * Counts scan restarts after failures: below 3, a failure schedules a retry, and from 3 on it
     * is reported through SCAN_ERROR_WHAT; only onConnected resets it.
     */
    private int scanErrorCount;

    /**
     * Internal code sent only by queryCharacteristic, one per notifying characteristic, with both
     * UUIDs as strings in the message Bundle.
     */
    private static final int SET_NOTIFICATION_WHAT = 115;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service if it is killed; the start intent itself is
        // ignored.
        return START_STICKY;
    }


    /**
     * Hands a client bound in the same process this very instance, so it can call the public
     * methods directly.
     */
    public class MyBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, on the main thread where a service's onCreate runs, so every later method
        // can post to it.
        mHandler = new MyHandler(BleService.this);
        log("onCreate...");
    }

    /**
     * 释放各种资源
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy.......");
        // Stops a running scan and releases the peripheral first. All pending delayed messages are
        // then dropped, so none of them runs after destroy.
        stopScan();
        close();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 初始化各种参数
     */
    public void init(){
        BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // startScan and stopScan both treat a null adapter the same as Bluetooth being off.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // An existing scanner is kept. While Bluetooth is off, or after removeScanConfig, there is
        // none; startScan then fetches it once the adapter is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanner == null) {
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        isScaning = false;
        // init may be called again: it resets the scan flag and builds only callbacks that are
        // missing, so a scan started with the old callback object can still be stopped.
        initScanCallback();
    }

    /**
     * 移动除了配置参数以外的其它参数
     */
    public void removeScanConfig(){
        // On 5.0 and above it clears the listener when a ScanCallback exists and drops the
        // scanner, but keeps scanCallback; below 5.0 it drops only the legacy callback, which
        // initScanCallback rebuilds on the next start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCallback != null) {
                scanListener = null;
            }
            if (scanner != null){
                scanner = null;
            }
        } else {
            if (leScanCallback != null){
                leScanCallback = null;
            }
        }
    }


    /**
     * Built once and reused, because stopping a scan must pass the same callback object the scan
     * was started with.
     */
    ScanCallback scanCallback;

    BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * 初始化BLE扫描接口回调
     */
    private void initScanCallback(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {     //在5.0以上调用
            if (scanCallback == null){
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (mHandler != null) {
                            // Posting moves the work to the handler's thread, so the listener gets
                            // results there, in the order they arrived.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        BluetoothDevice device = result.getDevice();
                                        int rssi = result.getRssi();
                                        // A result may carry no scan record; the listener then
                                        // receives null.
                                        byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                                        onScanResults(device, rssi, scanRecord);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                        // Batch results come only with a report delay, and startScan sets none, so
                        // results arrive through onScanResult.
                        logw("onBatchScanResults");
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                        logw("onScanFailed  " + errorCode);
                        // With the count at 0, 1 or 2, a retry runs one second later, where
                        // SCAN_ERROR_COUNT_WHAT adds one and restarts the scan; once it has
                        // reached 3, errorCode goes to the listener after one second instead.
                        if (scanErrorCount < 3){
                            mHandler.sendEmptyMessageDelayed(SCAN_ERROR_COUNT_WHAT,1000);
                        }else {
                            Message message = mHandler.obtainMessage();
                            message.what = BleService.SCAN_ERROR_WHAT;
                            message.arg1 = errorCode;
                            mHandler.sendMessageDelayed(message,1000);
                        }
                    }
                };
            }

        } else {
            // android 4.3 调用
            if (leScanCallback == null){
                // Pre-5.0 path: results are posted to the handler in the same way as above.
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onScanResults(device, rssi, scanRecord);
                                }
                            });
                        }
                    }
                };
            }
        }
    }


    /**
     * 开始Ble扫描
     */
    public void startScan(final int second) {
        if (scanListener != null){
            // The listener hears startScan before any check, even when Bluetooth is off and no
            // scan follows.
            scanListener.startScan();
        }
        // Without an enabled adapter nothing starts and no stop timer is armed.
        if (mBluetoothAdapter == null || (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && scanner == null) {
            // Fetches the scanner that removeScanConfig dropped, or that init could not get while
            // Bluetooth was off.
            scanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
            // Ends any scan still running on the same callback and cancels its pending stop timer
            // before the new one is armed below.
            stopScan();
            log("开始扫描。。。");
            // The start call runs on a separate thread and may happen after this method returns,
            // which is why isScaning is set both inside it and below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isScaning = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (scanCallback == null) {
                            logw("scanCallback == null ");
                            initScanCallback();
                        }
                        // A null filter list matches every device; low-latency mode returns
                        // results fastest at the highest power cost.
                        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback); // 扫描模式
                    } else {
                        if (leScanCallback == null) {
                            initScanCallback();
                        }
                        // The legacy API reports failure through its return value rather than a
                        // callback, so the same retry rule runs here, with 255 as the code passed
                        // on.
                        boolean ok = mBluetoothAdapter.startLeScan(leScanCallback);
                        if (!ok){
                            log("扫描失败");
                            if (scanErrorCount < 3){
                                mHandler.sendEmptyMessageDelayed(SCAN_ERROR_COUNT_WHAT,1000);
                            }else {
                                Message message = mHandler.obtainMessage();
                                message.what = BleService.SCAN_ERROR_WHAT;
                                int errorCode = 255;
                                message.arg1 = errorCode;
                                mHandler.sendMessageDelayed(message,1000);
                            }
                        }
                    }
                }
            }).start();
            // If second is 0 or less, the scan runs until stopScan; for example, 10 posts
            // STOP_SCAN_WHAT after 10000 ms. A retry calls startScan(0), so a restarted scan has
            // no timer.
            if (second >0 && mHandler != null){
                mHandler.sendEmptyMessageDelayed(STOP_SCAN_WHAT, (second*1000));
            }
            isScaning = true;
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        isScaning = false;
        // The auto-stop timer is cancelled even when Bluetooth is off, so a stale timer never
        // stops a later scan.
        if (mHandler != null){
            mHandler.removeMessages(STOP_SCAN_WHAT);
        }
        // With the adapter off, no platform call is made, but the flag is still cleared.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                log("停止扫描-------------"  + Build.VERSION.SDK_INT);
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            } else {
                log("停止扫描-------------"  + Build.VERSION.SDK_INT);
                mBluetoothAdapter.stopLeScan(leScanCallback);
            }
        }else {
            log("停止扫描-------------蓝牙没打开 ");
        }
    }

    /**
     * 扫描的结果会通过这个返回
     */
    private void onScanResults(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // getName can return null; string concatenation then logs "null".
        logv(device.getName() + "@" + device.getAddress() + " Rssi = " + rssi);
        if (scanListener != null) {
            scanListener.onScanResult(device, rssi,scanRecord);
        }
    }

    /**
     * 设置扫描回调接口
     * @param listener
     */
    public void setScanListener(ScanListener listener){
        // Null is ignored, so only removeScanListener or removeScanConfig clear the listener.
        if (listener != null){
            scanListener = listener;
        }
    }

    /**
     * 删除扫描回调接口，避免引起内存泄漏
     *
     */
    public void removeScanListener(){
            scanListener = null;
    }

    /**
     * 设置ble回调接口
     * @param callback
     */
    public void setBleCallback(BleCallback callback){
        // Null is accepted; every handler case checks bleCallback before calling it.
        this.bleCallback = callback;
    }

    /**
     * 移除ble回调接口
     */
    public void removeCallback(){
        bleCallback = null;
    }


    /**
     * 连接到ble设备
     */
    public void connect(final BluetoothDevice device, final int timeout) {
        // Stops a running scan, then closes any earlier peripheral, which also removes its pending
        // timeout.
        if (isScaning){
          stopScan();
        }
        close();
        // Unlike initDevice, the peripheral gets rssi 0 and no scan record.
        mPeripheral = new Peripheral(getApplicationContext(), device, 0, null);
        mPeripheral.setBleDeviceListener(listener);
        mPeripheral.connect();

        mHandler.removeMessages(CONNECTED_TIMEOUT_WHAT);
        // Re-armed after connecting: for example, a timeout of 10 fires CONNECTED_TIMEOUT_WHAT
        // after 10000 ms unless a notify registration, a disconnect or a service error removes it
        // first; a timeout of 0 fires on the next loop.
        mHandler.sendEmptyMessageDelayed(CONNECTED_TIMEOUT_WHAT, (timeout * 1000));
    }

    /**
     * Builds a peripheral with the scan data but does not connect it. Any previous one is closed.
     */
    public void initDevice(final BluetoothDevice device, int  rssi, byte[] scanRecord ){
            // No timeout is armed here, and registerNotifyCallback reports onConnected only while
            // one is pending.
            close();
            mPeripheral = new Peripheral(getApplicationContext(), device, rssi, scanRecord);
            mPeripheral.setBleDeviceListener(listener);
    }

    /**
     * BleDeviceListener对象
     */
    private BleDeviceListener listener = new BleDeviceListener() {
        @Override
        public void onConnected(String address) {          //连接回调
            isScaning = false;
            scanErrorCount = 0; //重置扫描错误计数
            // Discovery starts 600 ms after the link comes up; onDisConnected removes this message
            // if the link drops first.
            mHandler.sendEmptyMessageDelayed(CONNECTED_DISCOVER_SERVICES_WHAT, 600);  // 发现服务消息
        }

        @Override
        public void onDisConnected(final String address, int status) {     //断开连接回调
            isScaning = false;
            mHandler.removeMessages(CONNECTED_DISCOVER_SERVICES_WHAT);
            Message message = mHandler.obtainMessage();
            message.what = DISCONNECTED_WHAT;
            message.obj = address;
            message.arg1 = status;
            mHandler.sendMessage(message);
            connected_count = 0;
        }

        @Override
        public void onMtuChanged(int mtu, int status) {
            Message message = mHandler.obtainMessage();
            message.what = GATT_MTU_WHAT;
            message.arg1 = mtu;
            message.arg2 = status;
            mHandler.sendMessage(message);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A non-success status sends nothing here, and the armed timeout still ends the
            // attempt if nothing else does.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Message message = mHandler.obtainMessage();
                message.what = GATT_SERVICE_SUCCESS_WHAT;
                // queryCharacteristic walks the discovered services 200 ms after discovery
                // succeeds.
                mHandler.sendMessageDelayed(message, 200);
            }
        }

        @Override
        public void onServicesFailed(BluetoothGatt gatt, int status) {
            Message message = mHandler.obtainMessage();
            message.what = GATT_SERVICE_ERROR_WHAT;
            mHandler.sendMessage(message);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic,int status){
            Message message = mHandler.obtainMessage();
            message.what = GATT_WRITE_WHAT;
            // Read now, like onCharacteristicChanged: a later write or notification replaces the value.
            message.obj = new Object[]{characteristic.getUuid(), characteristic.getValue()};
            message.arg1 = status;
            mHandler.sendMessage(message);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Message message = mHandler.obtainMessage();
            message.what = GATT_CHARACTERISTIC_WHAT;
            // The value is read here, before a later notification can replace it on the
            // characteristic.
            byte[] data = characteristic.getValue();
            message.obj = data;
            mHandler.sendMessage(message);
        }

        @Override
        public void onRssi(int rssi, int status) {
            Message message = mHandler.obtainMessage();
            message.what = READ_RSSI_WHAT;
            message.arg1 = rssi;
            message.arg2 = status;
            mHandler.sendMessage(message);
        }

        @Override
        public void registerNotifyCallback(boolean isRegister) {
            // Only the first successful registration of a connection attempt, while its timeout is
            // still armed, counts. It cancels the timeout and any queued service error, then reports
            // onConnected after 100 ms; later registrations on the same link report nothing.
            if (isRegister && mHandler.hasMessages(CONNECTED_TIMEOUT_WHAT)) {
                mHandler.removeMessages(CONNECTED_TIMEOUT_WHAT);
                mHandler.removeMessages(GATT_SERVICE_ERROR_WHAT);
                Message message = mHandler.obtainMessage();
                message.what = REGISTER_NOTIFY_CALLBACK_WHAT;
                message.obj = isRegister;
                mHandler.sendMessageDelayed(message, 100);
            }
        }
    };



    /**
     * Runs on the handler's thread for each code; it is the only place in this class that calls
     * BleCallback.
     */
    private final void onHandleMessage(Message msg){
        switch (msg.what){
            case CONNECTED_DISCOVER_SERVICES_WHAT:
                // The GATT may be gone if the peripheral was closed during the 600 ms wait;
                // discovery is then skipped.
                if (mPeripheral != null && mPeripheral.getBluetoothGatt() != null){
                    mPeripheral.getBluetoothGatt().discoverServices();
                }
                break;
            case DISCONNECTED_WHAT:
                // A disconnect ends the attempt, so the timeout is removed and no second failure
                // report follows.
                mHandler.removeMessages(CONNECTED_TIMEOUT_WHAT);
                disConnect();
                final int status = msg.arg1;
                if (bleCallback != null){
                    bleCallback.onDisConnected(mPeripheral.getAddress(), status);
                }
                break;
            case GATT_SERVICE_SUCCESS_WHAT:
                queryCharacteristic();
                break;
            case GATT_SERVICE_ERROR_WHAT:
                mHandler.removeMessages(CONNECTED_TIMEOUT_WHAT);
                disConnect();
                if (bleCallback != null){
                    // -256 is passed for a service error and -255 for a timeout, the two failure
                    // paths in this switch.
                    bleCallback.onConnectedFailed(mPeripheral.getAddress(), -256);
                }
                break;
            // Reached only if nothing removed it: the first notify registration, a disconnect, a
            // service error, close or a new connect.
            case CONNECTED_TIMEOUT_WHAT:
                disConnect();
                if (bleCallback != null){
                    bleCallback.onConnectedFailed(mPeripheral.getAddress(), -255);
                }
                break;
            case GATT_CHARACTERISTIC_WHAT:
                byte[] hex = (byte[]) msg.obj;
                if (bleCallback != null){
                    bleCallback.onCharacteristicChanged(mPeripheral.getAddress(), hex);
                }
                break;
            case READ_RSSI_WHAT:
                final int rssi = msg.arg1;
                final int status_r = msg.arg2;
                if (bleCallback != null){
                    bleCallback.onRssi(rssi, status_r);
                }
                break;
            case REGISTER_NOTIFY_CALLBACK_WHAT:
                if (bleCallback != null){
                    // onConnected is reported only after the first notification registration, not
                    // when the link comes up.
                    bleCallback.onConnected(mPeripheral.getAddress());
                }
                break;
            case GATT_MTU_WHAT:
                final int mtu = msg.arg1;
                final int status_m = msg.arg2;
                if (bleCallback != null){
                    bleCallback.onMtuChanged(mtu, status_m);
                }
                break;
            case STOP_SCAN_WHAT:
                stopScan();
                break;
            case SCAN_ERROR_COUNT_WHAT:
                    // Retry step: the count goes up by one and the scan restarts with no
                    // auto-stop.
                    scanErrorCount++;
                    stopScan();
                    startScan(0);
                    break;
            case SCAN_ERROR_WHAT:
                int errorCode = msg.arg1;
                if (scanListener != null){
                scanListener.onScanFailed(errorCode);
            }
                break;
            case  REQUEST_CONFIG:
                // Lowers the shared MTU only when a peripheral exists on 5.0 and above; the
                // message carries no data that is read.
                if (mPeripheral != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MTU = MTU_4_2;
                }
                break;
            case GATT_WRITE_WHAT:
                // The array holds the UUID first and then the value, as built in
                // onCharacteristicWrite.
                Object[] written = (Object[]) msg.obj;
                UUID uuid = (UUID) written[0];
                byte[]data = (byte[]) written[1];
                final int status_w = msg.arg1;
                if (bleCallback != null){
                    bleCallback.onCharacteristicWrite(mPeripheral.getAddress(), uuid, data, status_w);
                }
                break;
            case SET_NOTIFICATION_WHAT:
                Bundle b = msg.getData();
                // These strings were written by queryCharacteristic and parse back to the same
                // UUIDs.
                UUID serviceUUid = UUID.fromString(b.getString("serviceUUid"));
                UUID characteristicUUid = UUID.fromString(b.getString("characteristicUUid"));
                setCharacteristicNotification(serviceUUid, characteristicUUid);
                break;
        }
    }

    public boolean isConnect(){
        // With no peripheral, the answer is false.
        return mPeripheral == null ? false : mPeripheral.isConnect();
    }

    public void disConnect() {
        if (mPeripheral != null) {
            // The peripheral stays in mPeripheral, so later handler cases can still read its
            // address; only close releases it.
            mPeripheral.disConnect();
        }
    }


    public void close() {
        // The timeout is removed first, so a pending one cannot report failure for a peripheral
        // that has been released.
        mHandler.removeMessages(CONNECTED_TIMEOUT_WHAT);
        if (mPeripheral != null) {
            mPeripheral.close();
            mPeripheral = null;
        }
    }


    /**
     * Holds the service through a weak reference, so delayed messages do not keep a destroyed
     * service alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<BleService> weak;

        public MyHandler(BleService service){
            weak = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BleService service = weak.get();
            if (service != null){
                service.onHandleMessage(msg);
            }
        }
    }

    private void log(String st){
        Log.i(TAG, st);
    }


    private void logv(String st){
        Log.v(TAG, st);
    }

    private void logw(String st){
        Log.w(TAG, st);
    }

    public BluetoothGatt getBluetoothGatt(){
        // Null unless a peripheral exists and reports itself connected, so no GATT is handed out
        // for a dropped or closed link.
        return mPeripheral != null && mPeripheral.isConnect() ? mPeripheral.getBluetoothGatt() : null;
    }

    private void queryCharacteristic() {
        // Each characteristic with the notify bit gets its own SET_NOTIFICATION_WHAT, spaced 100
        // ms apart (for three: 100, 200 and 300 ms), so registrations are made one after another;
        // if none can notify, nothing is sent and the timeout ends the attempt.
        if (getBluetoothGatt() != null) {
            int count = 0;
            List<BluetoothGattService> services = getBluetoothGatt().getServices();
            if (services != null && !services.isEmpty()) {
                for (BluetoothGattService service : services) {
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    if (characteristics != null && !characteristics.isEmpty()) {
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            int charaProp = characteristic.getProperties();
                            // Only the notify bit is tested, so characteristics that can only
                            // indicate are not registered.
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                logw("characteristic的属性为 :" + "具备通知属性" + ";  UUID为:" + characteristic.getUuid());
                                Message message = mHandler.obtainMessage();
                                message.what = SET_NOTIFICATION_WHAT;
                                Bundle bundle = message.getData();
                                bundle.putString("serviceUUid", service.getUuid().toString());
                                bundle.putString("characteristicUUid", characteristic.getUuid().toString());
                                count ++;
                                mHandler.sendMessageDelayed(message, count*100);
                            }
                        }
                    }
                }
            }else {
                // A discovery that found no services is treated as a service error.
                mHandler.sendEmptyMessage(GATT_SERVICE_ERROR_WHAT);
            }
        }
    }

    /**
     * Like the other public GATT methods below, this does nothing unless a connected peripheral
     * exists, so calls made before connecting or after close are dropped silently.
     */
    public void setCharacteristicNotification(final UUID serviceUUID, final UUID characteristicUUID) {
        if (mPeripheral != null && mPeripheral.isConnect()) {
            mPeripheral.queueRegisterNotifyCallback(serviceUUID, characteristicUUID);
        }
    }

    public void removeNotify(final UUID serviceUUID, final UUID characteristicUUID) {
        if (mPeripheral != null && mPeripheral.isConnect()) {
            mPeripheral.queueRemoveNotifyCallback(serviceUUID, characteristicUUID);
        }
    }

    public void updateRssi(){
        if (mPeripheral != null && mPeripheral.isConnect()) {
            mPeripheral.queueReadRSSI();
        }
    }


    public void queueWrite(final UUID serviceUUID, final UUID characteristicUUID, final byte[] data, final int writeType){
        if (mPeripheral != null && mPeripheral.isConnect()){
            mPeripheral.queueWrite(serviceUUID, characteristicUUID, data, writeType);
        }
    }

    public void write(final UUID serviceUUID, final UUID characteristicUUID, final byte[] data, final int writeType){
        if (mPeripheral != null && mPeripheral.isConnect()){
            mPeripheral.write(serviceUUID, characteristicUUID, data, writeType);
        }
    }

    /**
     * Overload that takes the GATT objects directly instead of looking them up by UUID.
     */
    public void write(BluetoothGattService service, BluetoothGattCharacteristic characteristic,
                        final byte[] data, final int writeType) {
        if (mPeripheral != null && mPeripheral.isConnect()){
            mPeripheral.write(service, characteristic, data,writeType);
        }
    }

    public void queueRead(final UUID serviceUUID, final UUID characteristicUUID) {
        if (mPeripheral != null && mPeripheral.isConnect()){
            mPeripheral.queueRead(serviceUUID, characteristicUUID);
        }
    }

}
