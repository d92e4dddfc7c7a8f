/*
 * Scans for nearby BLE thermometers, lists them and, once the user picks one and it answers a
 * query, saves it as the bound device and opens HomeActivity. onStart starts and binds BleService,
 * and the binding hands the service scanListener and callback and starts scanning. A receiver for
 * adapter state re-inits the service and rescans when Bluetooth turns on. Scan results flow
 * through addDevice into deviceList and rssiMap, which the list adapter shares. Picking a device
 * stops scanning and connects; onConnected sends one query from write(), and a matching
 * notification in onCharacteristicResult stores the device, detaches the listeners and finishes.
 */
package com.torsavik.thermometer.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.adapter.DeviceItemAdapter;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.entity.Constant;
import com.torsavik.thermometer.view.DiffuseView;
import com.rendatro.sdk.base.BaseActivity;
import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.ble.single.BleCallback;
import com.rendatro.sdk.ble.single.BleService;
import com.rendatro.sdk.ble.single.ScanListener;
import com.rendatro.sdk.dialog.DeleteDialog;
import com.rendatro.sdk.utils.LanguageUtil;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.rendatro.sdk.utils.ToastUtil;
import com.rendatro.sdk.utils.byteUtils.ByteUtils;
import com.rendatro.sdk.utils.intentUtils.IntentUtil;
import com.rendatro.sdk.utils.log.L;
import com.rendatro.sdk.utils.permissionsUtils.PermissionsUtil;

import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Request code for the system enable-Bluetooth prompt. onActivityResult does not test it, so
     * scanning after the user enables Bluetooth is resumed by the STATE_ON broadcast instead.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 103;
    private static final String TAG = "MainActivity";
    /**
     * Cached adapter state read by startScan through isEnabledBluetooth(). It is false until the
     * first check and is set by enableBle and by the state receiver.
     */
    private boolean isEnabledBluetooth;
    private BluetoothAdapter bluetoothAdapter;
    private DiffuseView diffuseView;
    private BleBroadcastReceiver mReceiver;
    /**
     * Counts service disconnects and is never reset. onServiceDisconnected increments it before
     * testing it against 3, so disconnects 1 and 2 rebind and the third does not.
     */
    int countServiceDisconnected = 0;
    private Intent intentService;
    private BleService bleService;
    private FrameLayout frame_scan_anim, frame_scan_list;

    private ImageView iv_right;
    private DeviceItemAdapter adapter;
    /**
     * deviceList and rssiMap are the same instances handed to DeviceItemAdapter, so the list
     * changes by editing them and calling notifyDataSetChanged. rssiMap is keyed by MAC address.
     */
    private ArrayList<BluetoothDevice> deviceList;
    private ArrayMap<String, Integer> rssiMap;
    /**
     * Device last passed to connect(); onCharacteristicResult reads its address and name when
     * saving.
     */
    private BluetoothDevice connectDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setBarTouMing19To20(0, 0);
        changeLanguage();
        initView();
        initBle();
        initBroadCastReceiver();
    }

    /**
     * 切换为之前设置的语言
     */
    private void changeLanguage() {
        // The index saved under Constant.LANGUAGE_INDEX, defaulting to 0, picks the entry of
        // Constant.language to apply.
        Constant.LANGUAGE_POSITION = SpUtils.getInt(this, Constant.LANGUAGE_INDEX, 0);
        LanguageUtil.switchLanguage(this, Constant.language[Constant.LANGUAGE_POSITION], "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        initService();// 开启服务
    }

    private void initView() {
        TextView tv_title = findViewById(R.id.tv_title);
        ImageView iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
        tv_title.setText(getString(R.string.main_title));
        iv_left.setVisibility(View.GONE);
        iv_right.setVisibility(View.GONE);

        frame_scan_anim = findViewById(R.id.frame_scan_anim);
        frame_scan_list = findViewById(R.id.frame_scan_list);
        diffuseView = findViewById(R.id.diffuseView);

        RecyclerView recycler_list = findViewById(R.id.recycler_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recycler_list.setLayoutManager(manager);
        deviceList = new ArrayList<>();
        rssiMap = new ArrayMap<>();
        adapter = new DeviceItemAdapter(this, deviceList, rssiMap);
        recycler_list.setAdapter(adapter);

        // The list stays hidden behind the scan animation until addDevice receives its first
        // result.
        frame_scan_list.setVisibility(View.GONE);
        adapter.setOnItemClickListener(new DeviceItemAdapter.OnItemClickListener() {
            @Override
            public void onClick(View v, int pos) {
                // pos indexes deviceList directly, the same list the adapter draws.
                connect(deviceList.get(pos));
            }
        });

        iv_right.setOnClickListener(this);
        startScanAnim();

    }

    private void startScanAnim() {
        if (diffuseView.isDiffuse()) {
            diffuseView.stop();
        }
        diffuseView.start();
    }

    private void stopScanAnim() {
        if (diffuseView.isDiffuse()) {
            diffuseView.stop();
        }
    }

    private void initBle() {
        //  判断设备是否支持蓝牙功能
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is null on hardware without Bluetooth; enableBle and onServiceConnected
        // check for that before using it.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.device_not_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (!getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.not_ble), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the adapter is off, this records false and asks the system to enable it. The outcome
     * arrives later as the STATE_ON broadcast, which sets the flag back to true. Without an
     * adapter it only shows a toast.
     */
    public void enableBle() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                isEnabledBluetooth = false;
                // 如果未开启蓝牙，请求系统开启蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            } else {
                isEnabledBluetooth = true;
            }
        } else {
            toast(getString(R.string.not_support_ble));
        }
    }

    private void initService() {
        // 开启服务
        intentService = new Intent(this, BleService.class);
        startService(intentService);
        // startService before bindService keeps the service running apart from the binding.
        bindService(intentService, conn, Context.BIND_AUTO_CREATE);
    }

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log("onServiceConnected...");
            bleService = ((BleService.MyBinder) service).getService();
            // init runs only while Bluetooth is on. If Bluetooth is off, the STATE_ON branch of
            // the receiver calls init later with the same listeners.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bleService.init();
            }
            bleService.setScanListener(scanListener);
            bleService.setBleCallback(callback);

            // Scanning starts here because it needs bleService; startScan skips the service call
            // while bleService is still null.
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log("onServiceDisconnected..." + countServiceDisconnected);
            countServiceDisconnected++;
            if (countServiceDisconnected < 3) {
                initService();
            }
        }

    };

    ScanListener scanListener = new ScanListener() {
        @Override
        public void startScan() {

        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Accepts a device whose name contains either Constant.DEVICE_NAME or the second fixed
            // name, ignoring case. Unnamed devices fall through to the advertisement check.
            if (!TextUtils.isEmpty(device.getName()) && (device.getName().toLowerCase().contains(Constant.DEVICE_NAME.toLowerCase()) || device.getName().toLowerCase().contains("BBQ F01".toLowerCase()))) {
                addDevice(device, rssi);
            } else if (scanRecord != null && (scanRecord[9] & 0xff) == 0x43 && (scanRecord[10] & 0xff) == 0x58 && (scanRecord[11] & 0xff) == 0x57 && (scanRecord[12] & 0xff) == 0x42) {
                addDevice(device, rssi);
            }
        }


        @Override
        public void onStopScan() {

        }

        @Override
        public void onScanFailed(int errorCode) {
            toast(getString(R.string.ble_error));
        }
    };

    BleCallback callback = new BleCallback() {
        @Override
        public void onConnected(String address) {
            // Success closes the wait dialog and sends the query at once. The device record is
            // saved only later, when its reply reaches onCharacteristicResult.
            updateConnected();
            write();
        }

        @Override
        public void onDisConnected(String address, int status) {
            log("onDisConnected ....   status = " + status);
            // A drop returns the UI to the list with the refresh button shown so the user can pick
            // again. Scanning is not restarted here.
            updateDisconnected();
        }

        @Override
        public void onConnectedFailed(String address, int status) {
            log("onConnectedFailed ....   status = " + status);
            // A failed connect leaves the UI in the same state as a drop.
            updateDisconnected();
        }

        @Override
        public void onCharacteristicChanged(String address, byte[] data) {
            onCharacteristicResult(data);
        }

        @Override
        public void onCharacteristicWrite(String address, UUID uuid, byte[] data, int status) {
            log("onCharacteristicWrite ....   status = " + status);
        }

        @Override
        public void onRssi(int rssi, int status) {
            log("onRssi ....   status = " + status);
        }

        @Override
        public void onMtuChanged(int mtu, int status) {

        }
    };

    private void log(String s) {
        L.i(TAG, s);
    }

    private void toast(String s) {
        ToastUtil.toastShort(this, s);
    }


    private void initBroadCastReceiver() {
        // 动态注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mReceiver = new BleBroadcastReceiver();
        registerReceiver(mReceiver, intentFilter);
    }

    // 广播接收器
    private class BleBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        log("STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        log("STATE_ON 手机蓝牙开启");
                        // Bluetooth turning on repeats the setup from onServiceConnected and
                        // rescans, but only if the service is already bound; otherwise the binding
                        // does it when it arrives.
                        isEnabledBluetooth = true;
                        if (bleService != null) {
                            bleService.init();
                            bleService.setScanListener(scanListener);
                            bleService.setBleCallback(callback);
                            startScan();
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        log("STATE_TURNING_OFF 手机蓝牙正在关闭");
                        // The flag is cleared so the next startScan asks the system to enable
                        // Bluetooth again, and the service drops its scan configuration.
                        isEnabledBluetooth = false;
                        if (bleService != null) {
                            bleService.removeScanConfig();
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        log("STATE_OFF 手机蓝牙关闭");
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_right:
                long time = System.currentTimeMillis();
                // Refresh restarts scanning at most once per 3000 ms. For example, a click 1500 ms
                // after the last restart only shows the scanning toast. oldClickTime starts at 0,
                // so the first click always restarts.
                if (time - oldClickTime > 3000) {
                    stopScan();
                    startScan();
                    oldClickTime = time;
                } else {
                    toast(getString(R.string.scanning));
                }
                break;
        }
    }

    private long oldClickTime;
    /**
     * One timestamp is shared by all devices, and addDevice uses it to space out RSSI refreshes.
     */
    long oldTime;

    private void addDevice(BluetoothDevice device, int rssi) {
        boolean isHas = false;
        // Duplicates are matched by MAC address. An empty list means this is the first result, so
        // the UI switches from the animation to the list.
        if (!deviceList.isEmpty()) {
            for (BluetoothDevice d : deviceList) {
                if (d.getAddress().equals(device.getAddress())) {
                    isHas = true;
                    break;
                }
            }
        } else {
            findDeviceUpdateUI();
        }
        long time = System.currentTimeMillis();
        if (!isHas) {
            deviceList.add(device);
            // RSSI is stored as its absolute value, so -67 dBm becomes 67.
            rssiMap.put(device.getAddress(), Math.abs(rssi));
            adapter.notifyDataSetChanged();
            oldTime = time;
        } else {
            // A known device is refreshed only if more than 1000 ms have passed since the last add
            // or refresh of any device. For example, with oldTime at 5000, a result at 5600 is
            // dropped and one at 6100 updates.
            if (time - oldTime > 1000) {
                rssiMap.put(device.getAddress(), Math.abs(rssi));
                oldTime = time;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void findDeviceUpdateUI() {
        stopScanAnim();
        frame_scan_anim.setVisibility(View.GONE);
        frame_scan_list.setVisibility(View.VISIBLE);
        iv_right.setVisibility(View.VISIBLE);
    }

    private void updateConnected(){
        hideWaitDialog();
        frame_scan_anim.setVisibility(View.GONE);
        frame_scan_list.setVisibility(View.VISIBLE);
        // The refresh button is hidden while connected, since connect() already stopped the scan.
        iv_right.setVisibility(View.GONE);
    }

    private void updateDisconnected(){
        hideWaitDialog();
        frame_scan_anim.setVisibility(View.GONE);
        frame_scan_list.setVisibility(View.VISIBLE);
        iv_right.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the system to enable Bluetooth whenever the cached flag is false, then returns the
     * flag. When a prompt was started this returns false, and the scan resumes from the STATE_ON
     * broadcast.
     */
    public boolean isEnabledBluetooth() {
        if (!isEnabledBluetooth) {
            enableBle();
        }
        return isEnabledBluetooth;
    }

    /**
     * Three gates apply in order: Bluetooth on, location service on, then the location permission
     * from Constant.needPermissions[1]. A denied permission calls startScan again, so the request
     * repeats until it is granted. If location is off, a dialog offers to open location settings
     * with code 66, and onActivityResult retries on that code.
     */
    private void startScan() {
        if (isEnabledBluetooth()) {
             if (PermissionsUtil.isLocationServiceEnable(this)) {   // 定位服务是否开启
                checkPermission(Constant.needPermissions[1], getString(R.string.location_p), 11, new BaseActivity.OnRequestPermissionLister() {
                    @Override
                    public void onResult(boolean grantFlag) {
                        log("OnRequestPermissionLister = " + grantFlag);
                        if (grantFlag) {

                            if (bleService != null) {
                                bleService.startScan(0);
                            }
                        } else {
                            startScan();
                        }
                    }
                });
            } else {
                new DeleteDialog(this, getString(R.string.message), getString(R.string.location), getString(R.string.cancel), getString(R.string.set), new DeleteDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentUtil.openLocationSettings(MainActivity.this, 66);
                    }
                });

            }
        } else {
            log("蓝牙没打开");
        }
    }


    private void stopScan() {
        if (bleService != null) {
            bleService.stopScan();
        }
    }

    private void connect(BluetoothDevice device) {
        // Scanning stops before connecting. connectDevice is kept for the save in
        // onCharacteristicResult, and the wait dialog is closed by updateConnected or
        // updateDisconnected.
        showWaitDialog(getString(R.string.connecting));
        stopScan();
        connectDevice = device;
        if (bleService != null) {
            bleService.connect(device, 20);
        }
    }

    private void disconnect() {
        if (bleService != null) {
            bleService.disConnect();
        }

    }


    private void write() {
        // Eight-byte query whose header and byte 4 match what onCharacteristicResult accepts in a
        // reply. The last byte comes from ByteUtils.byteXOR, run over the array while that slot
        // still holds 0.
        byte[] data = new byte[8];
        data[0] = (byte) 0x55;
        data[1] = (byte) 0xAA;
        data[2] = (byte) 0x01;
        data[3] = (byte) 0x03;
        data[4] = (byte) 0xA0;
        data[5] = (byte) 0x05;
        data[6] = (byte) 0x00;
        data[7] = ByteUtils.byteXOR(data);

        // Sent without a write response, and only while the service reports a connection. If it is
        // not connected, nothing is sent and nothing retries.
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(data));

            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID), UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
    }


    @Override
    protected void onDestroy() {
        // The service is unbound and stopped only if the binding completed. The receiver is
        // registered in onCreate, so it is unregistered here.
        if (bleService != null) {
            unbindService(conn);
            stopService(intentService);
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        stopScanAnim();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log(" requestCode = " + requestCode + ", " +
                "resultCode = " + resultCode);
        // Only the location-settings request (66, opened from startScan's dialog) triggers a
        // retry; other results are only logged.
        if (requestCode == 66) {
            startScan();
        }

    }

    //  读取数据的返回
    private void onCharacteristicResult(byte[] value) {
        boolean isFUnit = false;
        // A reply is accepted only with the same 0x55 0xAA header and 0xA0 at index 4 that write()
        // sends, so shorter ones are dropped. Bytes 5 to 9 hold battery, hardware, software, unit
        // flag and probe count, so at least 10 bytes are needed.
        if (value.length > 4 && (value[0] & 0xff) == 0x55 && (value[1] & 0xff) == 0xaa && (value[4] & 0xff) == 0xa0) {
            int len = value.length;
            // 下面读取到第 10 个字节
            if (len >= 10) {
                int hardwareCode = value[6] & 0xff;      //当前设备版本
                int softwareCode = value[7] & 0xff;      //当前设备版本
                // Both version parts print in hex while versionCode combines them in decimal. For
                // example, bytes 0x01 and 0x0A give "1.a" and 1 * 10 + 10 = 20.
                String version = Integer.toHexString(hardwareCode) + "." + Integer.toHexString(softwareCode);
                log("设备版本:" + version);
                int isF = value[8] & 0xff;      //是否为华氏温度
                // Any nonzero byte 8 means Fahrenheit.
                if (isF != 0) {
                    isFUnit = true;
                }
                log("是否为华氏度：" + isFUnit);
                int deviceType = value[9] & 0xff;      // 设备指针数
                log("设备指针数：" + deviceType);

                int battery = value[5] & 0xff;          //电量

                DeviceBean deviceBean = new DeviceBean();
                deviceBean.setBattery(battery);
                deviceBean.setUnit(isFUnit);
                deviceBean.setDeviceType(deviceType);
                deviceBean.setVersionCode(hardwareCode * 10 + softwareCode);
                deviceBean.setFirmware(version);
                deviceBean.setId(System.currentTimeMillis());
                deviceBean.setMac(connectDevice.getAddress());
                deviceBean.setName(connectDevice.getName());

                // Device type, unit and bound MAC are kept in SharedPreferences as well as in the
                // database row. That row's id is the current time in milliseconds.
                SpUtils.putInt(this, Constant.SP_DEVICE_TYPE, deviceType);   //记录指针值
                SpUtils.putBoolean(this, Constant.SP_DEVICE_UNIT, isFUnit);
                SpUtils.putString(this, Constant.SP_BIND_DEVICE, connectDevice.getAddress());

                DBManage.getInstance().save(deviceBean);

                if (bleService != null) {
                    // Listeners are detached before leaving, so later service events no longer
                    // reach this activity.
                    bleService.removeScanListener();
                    bleService.removeCallback();
                }

                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("Code", 1);
                startActivity(intent);

                // Finishing runs onDestroy, which unbinds and stops the service.
                finish();
            }
        }
    }


}
