/*
 * Runs the main screen of a Bluetooth LE probe thermometer: it binds a background BLE service,
 * scans for the one device address saved in preferences, connects to it, trades short framed
 * commands with it and shows each probe's temperature or countdown in a list. Probe state lives in
 * a CopyOnWriteArrayList of ProbeBean that the list adapter, the one-second handler tick, device
 * packets and settings results all change, and onStop writes it back to the database when
 * isChangeData is set. Device alarms, countdowns, system alarms and disconnection all pass through
 * showAlarmDialog, which rings and shows a dialog in the foreground or posts a notification in the
 * background. The screen also checks for app and firmware updates over HTTPS and sends a
 * downloaded firmware image to the device in 20-byte frames on a worker thread, paced by write
 * callbacks.
 */
package com.torsavik.thermometer.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.adapter.HomeAdapter;
import com.torsavik.thermometer.app.App;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.bean.FirmwareConfig;
import com.torsavik.thermometer.bean.ProbeBean;
import com.torsavik.thermometer.bean.Version;
import com.torsavik.thermometer.dialog.AlarmDialog;
import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.base.BaseActivity;
import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.ble.single.BleCallback;
import com.rendatro.sdk.ble.single.BleService;
import com.rendatro.sdk.ble.single.ScanListener;
import com.rendatro.sdk.dialog.DeleteDialog;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.rendatro.sdk.utils.ToastUtil;
import com.rendatro.sdk.utils.Utils;
import com.rendatro.sdk.utils.byteUtils.ByteUtils;
import com.rendatro.sdk.utils.intentUtils.IntentUtil;
import com.rendatro.sdk.utils.loading.LoadingDialog;
import com.rendatro.sdk.utils.log.L;
import com.rendatro.sdk.utils.permissionsUtils.PermissionsUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Work happens in lifecycle methods, BLE and broadcast callbacks and MyHandler messages. The one
 * extra thread is the OTA worker started by startOtaProc, which shares charWriteSuccFlag,
 * connectFlag, otaData and sendLength with the DFU write callback and the handler.
 */
public class HomeActivity extends MyBaseActivity implements View.OnClickListener {

    private static final String TAG = HomeActivity.class.getSimpleName();
    private TextView tv_battery;
    private FrameLayout ble_status;
    private TextView tv_name;

    private ImageView iv_battery;
    private ImageView iv_right;


    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice connectDevice;
    //蓝牙开关是否打开
    private boolean isEnabledBluetooth;

    public static final int REQUEST_ENABLE_BLUETOOTH = 104;
    private BleService bleService;
    private Intent intentService;
    private String mAddress;
    private BleBroadcastReceiver mReceiver;
    private HomeAdapter adapter;
    private MyHandler mHandler;

    //Handler消息类型
    private static final int DISCONNECT_WHAT = 11;
    /**
     * Message codes for MyHandler. Each delayed or repeating job on this screen is one of these
     * messages, so removeMessages with the same code cancels a pending job. DISCONNECT_WHAT, the
     * code above this one, is the 20-second disconnect grace period.
     */
    private static final int SET_TEMP_WHAT = 12;
    private static final int ALARM_DIALOG_WHAT = 13;
    private static final int ALARM_DIALOG_HIDE_WHAT = 14;
    private static final int TIMER_WHAT = 15;
    private static final int DISCONNECT_ALARM_WHAT = 16;
    private static final int DISCONNECT_ALARM_INTERVAL_WHAT = 17;
    private static final int DFU_SUCCESS_WHAT = 18;
    private static final int DFU_TIMEOUT_WHAT = 60;
    private static final int SET_TEMP_RESULT_WHAT = 21;


    /**
     * In seconds; checkFirmwareFile multiplies by 1000, so 300 becomes 300000 ms, which is five
     * minutes before DFU_TIMEOUT_WHAT ends the upgrade.
     */
    private static final int DFU_TIMEOUT = 300;

    /**
     * Dirty flag for mList: onStop saves the whole list to the database only while this is set,
     * then clears it.
     */
    private boolean isChangeData;
    /**
     * Request code for DegreeActivity, which edits one probe; REQUEST_SET_CODE is for SetActivity,
     * whose RESULT_OK starts a firmware upgrade.
     */
    private static final int requestCodeSet = 20;
    private static final int REQUEST_SET_CODE = 23;
    /**
     * Carries a Version.VersionData in msg.obj; one message is posted per newer version found by
     * checkVersionUpdate.
     */
    private static final int CHECK_UPDATE_WHAT = 108;
    private DeviceBean mDeviceBean;
    /**
     * The same list instance is handed to HomeAdapter, so the adapter shows every change made here
     * once a notify call runs. Copy-on-write iteration walks a snapshot, so loops over it are not
     * disturbed by changes made while they run.
     */
    private CopyOnWriteArrayList<ProbeBean> mList;

    private static final int CHECK_VERSION_WHAT = 200;
    private static final int CHECK_NOTIFY_WHAT = 201;
    private Timer mTimer;
    private int deviceType;
    private LoadingDialog loadingDialog;
    /**
     * One slot per probe channel, indexed by probe id: the last temperature decoded from a 0xa1
     * packet, or -2000 when that probe reads as unplugged.
     */
    private int[] tempArrays;

    /**
     * Keeps each probe's pending AlarmManager intent under its id so that stopTimer can cancel it;
     * setTimer replaces any earlier entry for the same id.
     */
    private ArrayMap<Integer, PendingIntent> pendingIntentArrayMap = new ArrayMap<>();
    /**
     * Built fresh by startSound and released and nulled by stopSoundPool, so at most one looping
     * alarm tone exists.
     */
    private SoundPool soundPool;
    Vibrator mVibrator;
    /**
     * The alarm dialog on screen, if any; each new alarm dismisses it before it shows its own.
     */
    private AlarmDialog alarmDialog;

    PowerManager pManager = null;
    /**
     * Held during a firmware upgrade by acquireWakeLock, and released by clearScreenOn or onStop.
     */
    PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setBarTouMing19To20(0, 0);
        // initData must run before initView, because the adapter is built on mList. initView must
        // run before initBle, because initBle shows or hides the ble_status view that initView
        // looks up.
        initData();
        initView();
        initBroadCastReceiver();
        initBle();

        mAddress = SpUtils.getString(this, Constant.SP_BIND_DEVICE, "");
        // Created here rather than with the fields. BLE callbacks that post to it come only after
        // onStart binds the service, which is later than onCreate.
        mHandler = new MyHandler(this);
        // Settings are restored into static Constant fields that other screens also read. Unit,
        // ring, vibration and buzzer default to true; the disconnect alarm interval defaults to 5,
        // read as minutes by the DEVICE_INTERVAL * 60 * 1000 delays.
        Constant.DEVICE_UNIT = SpUtils.getBoolean(this, Constant.SP_DEVICE_UNIT, true);

        checkNotifyCount = SpUtils.getInt(this, Constant.SP_CHECK_NOTIFY, 0);
        Constant.DEVICE_RING = SpUtils.getBoolean(this, Constant.SP_DEVICE_RING, true);
        Constant.DEVICE_VIBRATION = SpUtils.getBoolean(this, Constant.SP_DEVICE_VIBRATION, true);
        Constant.DEVICE_BUZZER = SpUtils.getBoolean(this, Constant.SP_DEVICE_BUZZER, true);
        Constant.DEVICE_INTERVAL = SpUtils.getInt(this, Constant.SP_DEVICE_INTERVAL, 5);

        Constant.FIRMWARE_VERSION = SpUtils.getInt(this, Constant.FIRMWARE_VERSION_CODE, 0);
        // TIMER_WHAT reposts itself every second once started. The app version check follows at 3
        // s and the notification permission prompt at 4 s.
        mHandler.sendEmptyMessageDelayed(TIMER_WHAT, 2000);
        mHandler.sendEmptyMessageDelayed(CHECK_VERSION_WHAT, 3000);
        mHandler.sendEmptyMessageDelayed(CHECK_NOTIFY_WHAT, 4000);
    }


    /**
     * 历史数据库查询缓存
     */
    private void initData() {
        // Needs at least one stored DeviceBean; only the first one is used, and its device type
        // gives the number of probe channels.
        mDeviceBean = (DeviceBean) DBManage.getInstance().findAll(DeviceBean.class).get(0);
        mList = new CopyOnWriteArrayList<>();
        mList.addAll(DBManage.getInstance().findAll(ProbeBean.class));
        // On first run no probes are stored, so one idle probe is made per channel with ids 0 to
        // deviceType-1; isStart true is the idle state here, and bit 0 of isBarHasTempOrTimer is 0
        // so no reading shows.
        if (mList.isEmpty()) {
            deviceType = mDeviceBean.getDeviceType();
            for (int i = 0; i < deviceType; i++) {
                ProbeBean probeBean = new ProbeBean();
                probeBean.setId(i);
                probeBean.setIsBarHasTempOrTimer(0);
                probeBean.setStart(true);
                probeBean.setAlarming(false);
                mList.add(probeBean);
                //停止探头计时
                stopTimer(probeBean.getId());
            }
            // New defaults exist only in memory, so the list is marked dirty for onStop to save.
            isChangeData = true;
        } else {

            for (ProbeBean bean : mList) {
                int temp = bean.getIsBarHasTempOrTimer();
                // Clears bit 0, the 'live temperature shown' flag that analysisPackage sets, so no
                // stale reading shows before fresh data; for example 3 & 0xfe = 2 keeps the timer
                // bit.
                bean.setIsBarHasTempOrTimer(temp & 0xfe);


                // Timer probes (setStatus 2) come back idle with the full duration loaded, ready
                // to count down again. Other probes have their elapsed counter set to 0.
                if (bean.getSetStatus() == 2) {
                    //三种状态都初始化为测温
                    bean.setStart(true);
                    bean.setAlarmTime(false);
                    bean.setTimerRunningTime(bean.getTimer());
                } else {
                    bean.setTimerRunningTime(0);
                }
                //停止探头计时
                stopTimer(bean.getId());
                // No alarm survives a restart, so both ringing flags start false.
                bean.setAlarming(false);
                bean.setTimerAlarming(false);

                log("保存: " + bean.toString());
            }
        }


        // Sized from the device type, the same bound analysisPackage uses when it writes
        // temperatures into it.
        tempArrays = new int[mDeviceBean.getDeviceType()];

    }


    private TextView tv_title;

    /**
     * 界面初始化
     */
    private void initView() {

        ImageView iv_left = findViewById(R.id.iv_left);
        iv_right = findViewById(R.id.iv_right);
        tv_title = findViewById(R.id.tv_title);
        tv_battery = findViewById(R.id.tv_battery);
        ble_status = findViewById(R.id.ble_status);
        iv_battery = findViewById(R.id.iv_battery);
        tv_name = findViewById(R.id.tv_name);
        RecyclerView recycler_list = findViewById(R.id.recycler_list);
        recycler_list.setLayoutManager(new LinearLayoutManager(this));

        // Adapter and activity share mList; every change below is followed by notifyDataSetChanged
        // or setNotifyDataSetChanged to redraw.
        adapter = new HomeAdapter(this, mList);
        recycler_list.setAdapter(adapter);

        iv_right.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.home_nav_ble_n));

        ble_status.setOnClickListener(this);

        iv_left.setOnClickListener(this);


        tv_title.setText(getString(R.string.home));

        // 0xff means battery unknown; updateBatteryAndName hides the battery icon for it until a
        // 0xa0 reply brings a real level.
        updateBatteryAndName(false, 0xff);


        // item_btn toggles a probe between running and idle. linear_set opens DegreeActivity for
        // that probe, and the result comes back in onActivityResult under requestCodeSet.
        adapter.setOnItemClickListener(new HomeAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                switch (view.getId()) {
                    case R.id.item_btn:
                        log("点击 start.." + position);
                        isChangeData = true;
                        for (ProbeBean bean : mList) {
                            // The clicked adapter position is matched to a probe id, so the first
                            // probe whose id equals the position is the one changed.
                            if (bean.getId() == position) {

                                int status = bean.getSetStatus();
                                boolean isStart = bean.isStart();
                                // setStatus 0 means nothing is configured, so the click does
                                // nothing. Temperature probes (1) change only while connected,
                                // because the change is sent to the device. Timer probes change
                                // even when disconnected, because their countdown runs on the
                                // phone through TIMER_WHAT and AlarmManager.
                                switch (status) {
                                    case 0:
                                        break;
                                    case 1:
                                        //测温
                                        if (isConnected()) {
                                            highLightTemp(bean, !isStart);
                                            adapter.notifyDataSetChanged();
                                        }
                                        break;
                                    default:
                                        highLightTimer(bean, !isStart);
                                        adapter.notifyDataSetChanged();
                                        break;
                                }
                                break;
                            }
                        }
                        break;
                    case R.id.linear_set:
                        Intent intent = new Intent(HomeActivity.this, DegreeActivity.class);
                        intent.putExtra("id", position);
                        startActivityForResult(intent, requestCodeSet);
                        break;
                }

            }
        });

    }

    /**
     * 测温点亮设置
     *
     * @param probeBean
     * @param isStart
     */
    private void highLightTemp(ProbeBean probeBean, boolean isStart) {
        // isStart is the new state. True stops monitoring: type 2 is sent and any ringing is
        // silenced. False arms it: type 0 when the probe uses a range (isMinTemp), otherwise type
        // 1. The running time is reset because TIMER_WHAT counts elapsed seconds up for
        // temperature probes.
        int setType = 2;
        if (isStart) {
            probeBean.setAlarmDegree(false);
            setType = 2;
            //需要关闭报警
            stopSoundPool();
            cancelVibrator();
        } else {
            if (probeBean.isMinTemp()) {
                setType = 0;
            } else {
                setType = 1;
            }
            probeBean.setAlarmDegree(true);
        }

        probeBean.setStart(isStart);
        probeBean.setTimerRunningTime(0);
        probeBean.setAlarmTime(false);
        sendSetDeviceTemp(probeBean.getId(), setType, probeBean.getSetMaxTemp(), probeBean.getSetMinTemp());
    }

    /**
     * 计时器点亮设置
     *
     * @param bean
     * @param isStart
     */
    private void highLightTimer(ProbeBean bean, boolean isStart) {

        // True stops the countdown: the AlarmManager alarm is cancelled and ringing silenced.
        // False starts it: an alarm is armed getTimer() seconds ahead. The device is told 3 for
        // stop or 2 for start.
        if (isStart) {
            bean.setAlarmTime(false);
            //需要关闭报警,关闭指定计时器
            stopTimer(bean.getId());
            stopSoundPool();
            cancelVibrator();
        } else {
            bean.setAlarmTime(true);
            //启动指定计时器
            setTimer(bean.getId(), bean.getTimer());
        }

        //主动发送计时信号
        sendTimerAlarm(bean.getId(), isStart ? 3 : 2);

        bean.setStart(isStart);
        // The displayed countdown is reloaded with the full duration in both cases, so a restart
        // always counts down from the start, never resumes.
        bean.setTimerRunningTime(bean.getTimer());
        bean.setAlarmDegree(false);
    }

    /**
     * 更新显示
     *
     * @param isConnected
     */
    private void updateBatteryAndName(boolean isConnected, int battery) {
        // The raw number is written even when it is 0xff; in that case only the icon is hidden, so
        // the text shows 255.
        tv_battery.setText(String.valueOf(battery));
        if (isConnected) {
            tv_name.setText(mDeviceBean.getName() + "  " + getString(R.string.connected));
            iv_battery.setVisibility(View.VISIBLE);
            if (battery == 0xff) {
                iv_battery.setVisibility(View.GONE);
            } else {
                int index;
                // Buckets the percentage into four icons, upper bounds inclusive: 80 gives index
                // 0, 75 gives 1, 60 gives 1, 50 gives 2, and 25 or less gives 3.
                if (battery > 75) {
                    index = 0;
                } else if (battery <= 75 && battery > 50) {
                    index = 1;
                } else if (battery <= 50 && battery > 25) {
                    index = 2;
                } else {
                    index = 3;
                }
                iv_battery.setImageDrawable(ContextCompat.getDrawable(this, Constant.ICON_BATTERY[index]));
            }
        } else {
            tv_name.setText(mDeviceBean.getName() + "  " + getString(R.string.disconnected));
            iv_battery.setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ble_status:
                // The ble_status banner shows only while Bluetooth is off; tapping it asks the
                // system to turn it on.
                enableBle();
                break;

            case R.id.iv_left:
                // The device record goes to SetActivity; a RESULT_OK with REQUEST_SET_CODE is read
                // in onActivityResult as 'start firmware upgrade'.
                Intent intent = new Intent(this, SetActivity.class);
                intent.putExtra("device", mDeviceBean);
                startActivityForResult(intent, REQUEST_SET_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化蓝牙权限
     */
    private void initBle() {
        // With no adapter or no BLE feature it only shows a toast, and isEnabledBluetooth stays
        // false. The banner is toggled only when an adapter exists, shown while it is off.
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.device_not_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.not_ble), Toast.LENGTH_SHORT).show();
        } else {
            if (bluetoothAdapter.isEnabled()) {
                isEnabledBluetooth = true;
                ble_status.setVisibility(View.GONE);
            } else {
                isEnabledBluetooth = false;
                ble_status.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * 打开蓝牙
     */
    public void enableBle() {

        // Launches the system enable dialog. onActivityResult does nothing for
        // REQUEST_ENABLE_BLUETOOTH; once the user agrees, the ACTION_STATE_CHANGED broadcast sets
        // the flag and starts a scan.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Log.w(TAG, "enableBle: 蓝牙没打开.. ");
                isEnabledBluetooth = false;
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
            } else {
                isEnabledBluetooth = true;
            }
        } else {
            toast("The device does not support Bluetooth");
            isEnabledBluetooth = false;
        }

    }

    /**
     * 初始化接受者
     */
    private void initBroadCastReceiver() {
        IntentFilter filter = new IntentFilter();
        // One receiver instance is registered twice: here for the system adapter state, with no
        // permission, and below for the app's own actions.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mReceiver = new BleBroadcastReceiver();
        registerReceiver(mReceiver, filter);
        // The app's own actions are taken only from senders holding its signature permission: its
        // own screens and alarms.
        filter = new IntentFilter();
        filter.addAction(Constant.ACTION_UNIT);
        filter.addAction(Constant.ACTION_UNBIND);
        filter.addAction(Constant.ACTION_DFU);
        filter.addAction(Constant.ACTION_BUZZER);
        filter.addAction(Constant.ACTION_ALARM_I);
        filter.addAction(Constant.ACTION_ALARM_II);
        registerReceiver(mReceiver, filter, "com.torsavik.thermometer.permission.BROADCAST", null);
    }


    private void log(String msg) {
        L.i(TAG, msg);
    }

    private void toast(String msg) {
        ToastUtil.toastShort(this, msg);
    }

    public boolean isEnabledBluetooth() {

        // Returns the cached flag, first asking the user to enable Bluetooth when it is false.
        // That request is asynchronous, so a false result stays false for this call.
        if (!isEnabledBluetooth) {
            enableBle();
        }

        return isEnabledBluetooth;
    }

    private void startScan() {

        // Scanning needs three things in turn: Bluetooth on, location services on and the location
        // permission granted. Each missing one is requested, and the scan starts only when all are
        // present.
        if (!isEnabledBluetooth()) {
            log("蓝牙没打开");
            return;
        }

        // With location off, a dialog offers the settings screen under request code 66;
        // onActivityResult calls startScan again when the user returns.
        if (!PermissionsUtil.isLocationServiceEnable(this)) {
            //定位没开启
            new DeleteDialog(this, getString(R.string.message), getString(R.string.location), getString(R.string.cancel), getString(R.string.set), new DeleteDialog.OnDialogClickListener() {
                @Override
                public void onClick(View view) {
                    IntentUtil.openLocationSettings(HomeActivity.this, 66);
                }
            });
        } else {
            // On denial startScan runs again, which asks for the permission again until the user
            // grants it.
            checkPermission(Constant.needPermissions[1], getString(R.string.location_p), 11, new BaseActivity.OnRequestPermissionLister() {
                @Override
                public void onResult(boolean result) {
                    log("OnRequestPermissionLister = " + result);
                    if (result) {
                        if (bleService != null) {
                            bleService.startScan(0);
                        }
                    } else {
                        startScan();
                    }
                }
            });
        }
    }


    /**
     * 后台服务的绑定
     */
    private int countServiceDisconnected = 0;
    /**
     * The binder hands back the service instance. Listeners are attached on every connection,
     * because the service may have been rebuilt.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log("onServiceConnected...");
            bleService = ((BleService.MyBinder) service).getService();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                // init runs only while the adapter is on; if Bluetooth is off, the STATE_ON
                // broadcast calls init later.
                bleService.init();
            }
            bleService.setScanListener(scanListener);
            bleService.setBleCallback(callback);
            // The service may still hold a link from before this activity bound to it, so the
            // screen syncs to that link instead of scanning.
            if (isConnected()) {
                updateConnected(true);
            } else {
                startScan();
                updateDisconnected(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log("onServiceDisconnected..." + countServiceDisconnected);
            // The counter rises before the check, so the first and second unexpected disconnects
            // rebind and the third does not.
            countServiceDisconnected++;
            if (countServiceDisconnected < 3) {
                initService();
            }
        }
    };

    /**
     * 回调接口注册
     */
    ScanListener scanListener = new ScanListener() {
        @Override
        public void startScan() {

        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {

            log(device.getName() + "  mac = " + device.getAddress());
            // Only the device address saved at binding leads to a connection; other advertisers
            // are logged and ignored.
            if (device.getAddress().equals(mAddress)) {
                //有设备到来
                connect(device);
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
    /**
     * 蓝牙操作回调接口
     */
    BleCallback callback = new BleCallback() {
        @Override
        public void onConnected(String mac) {
            // Any new link runs the full connect path, which reads device info and pushes the
            // stored settings.
            updateConnected(true);
        }

        @Override
        public void onDisConnected(String mac, int errorCode) {

            log("onDisConnected = " + mac + " , status =" + errorCode + " isEnabledBluetooth = " + isEnabledBluetooth);
            // Clearing connectFlag ends the OTA worker's loop if an upgrade is in progress.
            connectFlag = false;
            //蓝牙开关是打开的
            if (isEnabledBluetooth) {
                // Pending disconnect-alarm repeats from an earlier drop are cancelled, so only the
                // new grace period below can start them again.
                mHandler.removeMessages(DISCONNECT_ALARM_WHAT);
                mHandler.removeMessages(DISCONNECT_ALARM_INTERVAL_WHAT);
                //延时显示
                if (mHandler != null) {
                    mHandler.removeMessages(DISCONNECT_WHAT);
                    Message message = mHandler.obtainMessage();
                    message.what = DISCONNECT_WHAT;
                    message.arg1 = errorCode;
                    // 1000 * 20 = 20000 ms of grace. A reconnect in that window runs
                    // updateConnected, which removes DISCONNECT_WHAT, so a short drop never shows
                    // as disconnected or rings.
                    mHandler.sendMessageDelayed(message, 1000 * 20);
                } else {
                    updateDisconnected(false);
                }

                // Scanning starts at once so that the grace period can end in a reconnection.
                startScan();
            } else {
                //手机蓝牙关闭的，需要把状态更新
                updateDisconnected(true);
            }
            hideWaitDialog();
        }

        @Override
        public void onConnectedFailed(String mac, int errorCode) {
            // A failed attempt goes straight back to scanning for the bound address.
            startScan();
        }

        @Override
        public void onCharacteristicChanged(String mac, byte[] data) {
            // Every packet but the 0xa1 temperature reports is logged in hex; the length check
            // keeps the read of byte 4 in bounds.
            if (data.length > 4 && (data[4] & 0xff) != 0xa1) {
                log("解析数据 ：" + ByteUtils.byteArrayTo16String(data));
            }

            analysisPackage(data);
        }

        @Override
        public void onCharacteristicWrite(String mac, UUID characteristic, byte[] data, int status) {


            // Only writes to the DFU characteristic drive the OTA worker: 1 tells it to advance to
            // the next frame and 2 tells it to resend the same one.
            if (Constant.write_dfu_uuid.equals(characteristic.toString())) {
                log("status = " + status + " , onCharacteristicWrite ：" + characteristic);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    charWriteSuccFlag = 1;
                } else {
                    charWriteSuccFlag = 2;
                }
            }
        }

        @Override
        public void onRssi(int rssi, int status) {

        }

        @Override
        public void onMtuChanged(int mtu, int status) {


        }
    };

    /**
     * 连接
     *
     * @param device
     */
    private void connect(BluetoothDevice device) {
        // Scanning stops before the connect call, so no further scan results can trigger a second
        // connect.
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

    private void stopScan() {
        if (bleService != null) {
            bleService.stopScan();
        }
    }


    /**
     * 页面返回结果处理
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log(" requestCode = " + requestCode + ", resultCode = " + resultCode);

        switch (requestCode) {
            // Result of the install-permission request; on success the downloaded APK is offered
            // for install again.
            case 1001:
                if (resultCode == RESULT_OK) {
                    //成功
                    Utils.install(this, Constant.APK_NAME, getString(R.string.prompt), getString(R.string.allow_install));
                } else {
                    toast(getString(R.string.not_allow_install));
                }

                break;
            default:
                break;
        }

        // Return from the location settings opened by startScan. The scan is tried again whatever
        // the result, and startScan checks the setting itself.
        if (requestCode == 66) {
            startScan();
        }


        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case REQUEST_SET_CODE:

                    log("开始升级....");
                    // Before the upgrade every probe is set idle with zero running time, so no
                    // countdown or alarm runs while firmware is sent.
                    for (ProbeBean bean : mList) {
                        bean.setStart(true);
                        bean.setAlarmTime(false);
                        bean.setTimerRunningTime(0);
                    }
                    adapter.notifyDataSetChanged();

                    // The wait dialog, screen-on flag and wake lock stay until DFU_SUCCESS_WHAT or
                    // DFU_TIMEOUT_WHAT calls hideWaitDialog and clearScreenOn.
                    showWaitDialog(getString(R.string.upgrade));

                    checkFirmwareFile();
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    acquireWakeLock();
                    break;
                case requestCodeSet:
                    // Result of DegreeActivity: the chosen profile for the probe whose id came
                    // back in the "id" extra. The probe is then updated and saved.
                    if (data != null) {

                        DegreeBean degreeBean = (DegreeBean) data.getSerializableExtra("data");
                        int id = data.getIntExtra("id", 0);
                        log("set = " + degreeBean.toString());
                        for (ProbeBean bean : mList) {
                            if (bean.getId() == id) {
                                // The profile is either a temperature target (setStatus 1) or a
                                // timer (setStatus 2).
                                int setStatus = degreeBean.isTempOrTimer() ? 1 : 2;
                                bean.setDefaultDegree(degreeBean.isDefault());

                                // A probe that was a timer has its countdown cleared before it is
                                // given the new profile.
                                if (bean.getSetStatus() == 2) {
                                    bean.setTimerRunningTime(0);
                                }
                                //设置头像
                                bean.setSetStatus(setStatus);
                                bean.setIcon(degreeBean.getIcon());
                                bean.setDegreeIcon(degreeBean.getLevel());
                                bean.setDegreeName(degreeBean.getDegreeName());
                                bean.setTimer(degreeBean.getTimer());
                                bean.setMinTemp(degreeBean.isRange());
                                bean.setSetMaxTemp(degreeBean.getMaxTemp());
                                bean.setSetMinTemp(degreeBean.getMinTemp());


                                // Flag bits: bit 0 shows a live temperature and bit 1 marks a
                                // timer. A timer profile sets bit 1 below, so an old value of 1
                                // becomes 3.
                                int old = bean.getIsBarHasTempOrTimer();

                                // If a temperature probe is already running (isStart false), the
                                // new limits are sent one second later through
                                // SET_TEMP_RESULT_WHAT, so the device watches the new thresholds.
                                if (setStatus == 1) {
                                    if (!bean.isStart()) {
                                        Message message = mHandler.obtainMessage();
                                        message.what = SET_TEMP_RESULT_WHAT;
                                        message.arg1 = bean.getId();
                                        mHandler.sendMessageDelayed(message, 1000);
                                    }

                                } else {
                                    //是否是运行状态
                                    if (!bean.isStart()) {
                                        //启动指定计时器
                                        bean.setAlarmTime(true);
                                        //主动发送计时信号
                                        sendTimerAlarm(bean.getId(), bean.isStart() ? 3 : 2);
                                        setTimer(bean.getId(), degreeBean.getTimer());
                                    }
                                    // A running timer probe is told to start again (isStart is
                                    // false here, so 2 is sent) and its AlarmManager alarm is
                                    // re-armed with the new duration. Running or not, the
                                    // countdown shows the full new duration.
                                    bean.setTimerRunningTime(degreeBean.getTimer());
                                    old |= 2;
                                }

                                bean.setIsBarHasTempOrTimer(old);
                                log(bean.toString());
                                adapter.notifyDataSetChanged();
                                // Saved at once instead of waiting for onStop and the isChangeData
                                // flag.
                                DBManage.getInstance().update(bean);
                                break;
                            }
                        }
                    }
                    break;
            }
        }


    }

    /**
     * 显示等待按钮
     *
     * @param title
     */
    @Override
    public void showWaitDialog(String title) {
        loadingDialog = new LoadingDialog(this, title, false);
    }

    @Override
    public void hideWaitDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. startService keeps the service alive beyond this binding, and each
        // new binding reattaches the listeners in onServiceConnected.
        initService();
        if (mVibrator == null) {
            mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    public void onChangeShow(boolean isShow) {
        // On returning to the foreground, every ringing alarm is stopped on the device and in the
        // app. Temperature alarms get a stop-warning command; timer alarms get a cancel (0) and
        // then a stop (3).
        if (isShow) {
            //切换到前台了
            log("切换到前台了.....");

            if (mList != null) {
                for (ProbeBean bean : mList) {
                    if (bean.isAlarming()) {
                        //停止测温音响
                        sendStopWarn(bean.getId());
                        cancelAlarm(bean, 4);
                    } else if (bean.isTimerAlarming()) {

                        cancelAlarm(bean, 16);
                        sendTimerAlarm(bean.getId(), 3);
                    }
                }
            }

            adapter.notifyDataSetChanged();
            if (alarmDialog != null) {

                alarmDialog.dismiss();
                alarmDialog.cancel();
                alarmDialog = null;
            }

            stopSoundPool();
            //关闭震动
            cancelVibrator();
            // Stops the repeating disconnect alarm as well; it starts again only after a new
            // disconnect passes its grace period.
            mHandler.removeMessages(DISCONNECT_ALARM_WHAT);
            mHandler.removeMessages(DISCONNECT_ALARM_INTERVAL_WHAT);
        }
    }

    /**
     * 连接状态布尔值
     *
     * @return
     */
    private boolean isConnected() {
        return bleService == null ? false : bleService.isConnect();
    }

    /**
     * 连接成功更新
     */
    private void updateConnected(boolean init) {
        // Constant.IS_CONNECTED is static, so other screens see the link state.
        Constant.IS_CONNECTED = true;

        /**
         * 申明mDisconnectAlarm为true,这样断开报警
         */
        mDisconnectAlarm = true;
        //蓝牙连接显示
        iv_right.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.home_nav_ble_s));
        if (alarmDialog != null) {
            log("alarmDialog = " + alarmDialog);
            alarmDialog.dismiss();
            alarmDialog.cancel();

            stopSoundPool();
            cancelVibrator();
        }

        // Cancels a pending disconnect display and any repeating disconnect alarm, so a reconnect
        // inside the 20-second grace period leaves no trace.
        mHandler.removeMessages(DISCONNECT_ALARM_WHAT);
        mHandler.removeMessages(DISCONNECT_ALARM_INTERVAL_WHAT);
        mHandler.removeMessages(DISCONNECT_WHAT);
        // Shown as connected with the battery unknown until the 0xa0 reply to the info request
        // below brings the level.
        updateBatteryAndName(true, 0xff);


        //进行初始化操作。下发同步参数

        sendReadDeviceInfo();
        // Both callers pass init true, so after the info and temperature requests the buzzer
        // setting is pushed. One second later SET_TEMP_WHAT resends each probe's running state and
        // thresholds.
        sendReadDeviceTemp();

        //根据情况，判断是否需要重新下发指令到设备
        if (init) {
            //单位，蜂鸣器，时间间隔，从数据库取出来
            sendBuzzer(Constant.DEVICE_BUZZER);
            //发送探针状态指令
            mHandler.sendEmptyMessageDelayed(SET_TEMP_WHAT, 1000);

        }
    }

    /**
     * 断开连接更新
     */
    private void updateDisconnected(boolean finish) {
        // finish is true when Bluetooth was turned off or the device sent its exit packet, and
        // false when the 20-second grace period runs out.
        Constant.IS_CONNECTED = false;
        Log.e("TAG", "連接斷開了");
        iv_right.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.home_nav_ble_n));
        // Shows the last saved battery level in the text; the icon is hidden anyway while
        // disconnected.
        updateBatteryAndName(false, mDeviceBean.getBattery());

        if (mList != null) {
            for (ProbeBean bean : mList) {
                int temp = bean.getIsBarHasTempOrTimer();
                // Every probe loses its live-temperature bit and returns to sorting by id, because
                // no readings arrive while disconnected.
                bean.setIsBarHasTempOrTimer(temp & 0xfe);
                bean.setAlarming(false);

                //设置图标排序
                bean.setTempSort(bean.getId());

                int setStatus = bean.getSetStatus();
                // Only a final disconnect sets running probes idle and cancels timer alarms. After
                // a grace-period timeout, timer countdowns keep running on the phone.
                if (finish) {
                    if (setStatus == 1) {
                        //需要重置数据
                        bean.setStart(true);
                        bean.setAlarmDegree(false);
                    } else if (setStatus == 2) {
                        bean.setStart(true);
                        bean.setAlarmTime(false);
                        bean.setTimerRunningTime(bean.getTimer());
                        //停止探头计时
                        stopTimer(bean.getId());
                    }
                }

            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * 发送指令的大序号
     */
    int sequence;

    /**
     * Every command frame has the same layout. It starts with 0x55 0xAA, then byte 2 is the
     * rolling sequence (an int cast to byte, so 256 wraps to 0) and byte 3 counts the command byte
     * and its parameters (here 2: 0xa5 and the id). The command and parameters follow, and the
     * last byte is the check byte from ByteUtils.byteXOR, computed while that slot is still zero.
     * The frame is queued only while connected, but sequence advances either way.
     */
    private void sendStopWarn(int id) {

        byte[] sendBytes = new byte[7];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x02;
        sendBytes[4] = (byte) 0xa5;
        sendBytes[5] = (byte) id;
        sendBytes[6] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        sequence++;
    }

    /**
     * 发送单位和时间间隔指令
     *
     * @param isUnit   单位
     * @param interval 时间间隔
     */
    private void sendUnitAndInterval(boolean isUnit, int interval) {

        // isUnit true is sent as 1, the same mapping analysisPackage uses for the unit byte of the
        // 0xa0 reply. The interval is cast to one byte, so values above 255 wrap.
        byte[] sendBytes = new byte[8];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x03;
        sendBytes[4] = (byte) 0xa6;
        if (isUnit) {
            sendBytes[5] = 1;
        } else {
            sendBytes[5] = 0;
        }
        sendBytes[6] = (byte) interval;
        sendBytes[7] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        sequence++;
    }

    /**
     * 发送计时器开始或者关闭或者停止指令
     *
     * @param id
     */
    private void sendTimerAlarm(int id, int alarmId) {

        // Timer command for one probe. The alarmId values used here are 2 to start, 3 to stop, 1
        // when the countdown has ended and 0 when the user dismisses a timer alarm.
        byte[] sendBytes = new byte[8];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x03;
        sendBytes[4] = (byte) 0xa9;
        sendBytes[5] = (byte) id;
        sendBytes[6] = (byte) alarmId;
        sendBytes[7] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        sequence++;
    }


    /**
     * 发送蜂鸣指令
     *
     * @param buzzer
     */
    private void sendBuzzer(boolean buzzer) {
        // The flag is inverted on the wire: buzzer enabled is sent as 0 and disabled as 1.
        byte[] sendBytes = new byte[7];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x02;
        sendBytes[4] = (byte) 0xa8;
        if (buzzer) {
            sendBytes[5] = 0;
        } else {
            sendBytes[5] = 1;
        }
        sendBytes[6] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        sequence++;
    }

    /**
     * 读取设备信息指令
     */
    private void sendReadDeviceInfo() {
        // Requests device info; the 0xa0 reply is parsed in analysisPackage for battery, firmware
        // version, unit and buzzer.
        byte[] sendBytes = new byte[8];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x03;
        sendBytes[4] = (byte) 0xa0;
        sendBytes[5] = (byte) 0x02;
        sendBytes[6] = (byte) 0;
        sendBytes[7] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        sequence++;
    }

    /**
     * 读取探头温度指令
     */

    private void sendReadDeviceTemp() {
        // Requests probe temperatures; the replies arrive as 0xa1 packets, which fill tempArrays.
        byte[] sendBytes = new byte[7];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x02;
        sendBytes[4] = (byte) 0xa1;
        sendBytes[5] = 0x02;
        sendBytes[6] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        sequence++;
    }


    /**
     * 退出指令
     */
    private void sendExit() {
        // Tells the device the phone is leaving. ACTION_UNBIND sends it before detaching listeners
        // and disconnecting, so the frame is queued while the link is still up.
        byte[] sendBytes = new byte[7];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x02;
        sendBytes[4] = (byte) 0xa2;
        sendBytes[5] = 0x00;
        sendBytes[6] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        sequence++;
    }


    /**
     * 发送指令结果
     */
    private void sendResultAlarmCmd(int id, int cmdType) {
        // Acknowledges a 0xa5 alarm by echoing its probe id and alarm type; it is used for types 3
        // and 4.
        byte[] sendBytes = new byte[8];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x03;
        sendBytes[4] = (byte) 0xa7;
        sendBytes[5] = (byte) id;
        sendBytes[6] = (byte) cmdType;
        sendBytes[7] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        sequence++;
    }

    /**
     * 发送设置设备温度指令
     *
     * @param id
     * @param setMaxTemp
     * @param setMinTemp
     */
    private void sendSetDeviceTemp(int id, int type, int setMaxTemp, int setMinTemp) {

        // Integer division drops the last digit toward zero before encoding, so 1234 becomes 1230
        // and -1234 becomes -1230.
        setMaxTemp = setMaxTemp / 10 * 10;
        setMinTemp = setMinTemp / 10 * 10;
        log("给设备设置温度指令 type = " + type + " ,maxTemp = " + setMaxTemp + " , minTemp = " + setMinTemp);
        byte[] sendBytes = new byte[12];
        sendBytes[0] = (byte) 0x55;
        sendBytes[1] = (byte) 0xAA;
        sendBytes[2] = (byte) (sequence);
        sendBytes[3] = (byte) 0x07;
        sendBytes[4] = (byte) 0xa3;
        sendBytes[5] = (byte) (id & 0xff);
        sendBytes[6] = (byte) (type);
        //根据正负来判断效验位置
        if (setMaxTemp >= 0) {
            // Temperatures use sign-magnitude in two big-endian bytes, with bit 7 of the high byte
            // as the sign. For example 1230 = 0x04CE is sent as 0x04 0xCE.
            sendBytes[7] = (byte) ((setMaxTemp >> 8) & 0xff);
            sendBytes[8] = (byte) ((setMaxTemp) & 0xff);
        } else {
            // For a negative value the magnitude is encoded and the sign bit set: -1230 gives 0x84
            // 0xCE. analysisPackage decodes the same form.
            int abs = Math.abs(setMaxTemp);
            int highByte = (abs >> 8) & 0xff;
            sendBytes[7] = (byte) (highByte | 0x80);
            sendBytes[8] = (byte) ((abs) & 0xff);
        }
        if (setMinTemp >= 0) {
            sendBytes[9] = (byte) ((setMinTemp >> 8) & 0xff);
            sendBytes[10] = (byte) ((setMinTemp) & 0xff);
        } else {
            int abs = Math.abs(setMinTemp);
            int highByte = (abs >> 8) & 0xff;
            sendBytes[9] = (byte) (highByte | 0x80);
            sendBytes[10] = (byte) ((abs) & 0xff);
        }

        sendBytes[11] = ByteUtils.byteXOR(sendBytes);
        if (bleService != null && bleService.isConnect()) {

            // When the probe is armed (type 0 or 1), its alarmDegree is set only if the frame
            // actually goes out. Type 2 disarms and leaves the flag alone.
            if (type != 2) {
                for (ProbeBean bean : mList) {
                    if (bean.getId() == id) {
                        bean.setAlarmDegree(true);
                        break;
                    }
                }
            }
            log("发送：" + ByteUtils.byteArrayTo16String(sendBytes));
            bleService.queueWrite(UUID.fromString(Constant.DEVICE_SERVICE_UUID),
                    UUID.fromString(Constant.CHARACTERISTIC_WRITE_UUID), sendBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        sequence++;
    }


    private boolean isUpdateFirmware;

    /**
     * 广播接收者
     */
    private class BleBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Bluetooth turned off by the user: the enable banner shows, the disconnect
                    // alarm is disabled so it will not ring, and probes are reset as after a final
                    // disconnect.
                    case BluetoothAdapter.STATE_OFF:
                        log("STATE_OFF 手机蓝牙关闭");
                        ble_status.setVisibility(View.VISIBLE);
                        mDisconnectAlarm = false;
                        updateDisconnected(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        log("STATE_TURNING_OFF 手机蓝牙正在关闭");
                        // Clearing the flag while Bluetooth is turning off makes the
                        // onDisConnected that follows take the immediate-reset path instead of the
                        // 20-second alarm path. Clearing connectFlag stops any OTA loop.
                        isEnabledBluetooth = false;
                        hideWaitDialog();
                        connectFlag = false;
                        if (bleService != null) {

                            bleService.removeScanConfig();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        log("STATE_ON 手机蓝牙开启");
                        ble_status.setVisibility(View.GONE);
                        // Bluetooth is back on: the service is re-initialised, gets its listeners
                        // again and resumes scanning, and the disconnect alarm is re-armed.
                        isEnabledBluetooth = true;
                        mDisconnectAlarm = true;
                        if (bleService != null) {
                            log("bleService...");
                            bleService.init();
                            bleService.setScanListener(scanListener);
                            bleService.setBleCallback(callback);
                            startScan();
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        log("STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                    default:
                        break;
                }

            } else if (Constant.ACTION_UNIT.equals(action)) {
                // Only the unit and the interval are forwarded to the device here; the adapter
                // redraw picks up the unit held in Constant.
                boolean isUnit = intent.getBooleanExtra("unit", true);
                boolean isBuzzer = intent.getBooleanExtra("buzzer", true);
                int interval = intent.getIntExtra("interval", 5);
                log("单位: " + isUnit + " buzzer=" + isBuzzer + " interval=" + interval);
                adapter.notifyDataSetChanged();

                //发送单位和时间间隔指令
                sendUnitAndInterval(isUnit, interval);

            } else if (Constant.ACTION_UNBIND.equals(action)) {
                // Unbinding forgets the device and its firmware version, sends the exit command,
                // detaches listeners, disconnects and closes this screen.
                SpUtils.putString(HomeActivity.this, Constant.SP_BIND_DEVICE, "");
                SpUtils.putInt(HomeActivity.this, Constant.FIRMWARE_VERSION_CODE, 0);
                sendExit();

                bleService.removeScanListener();
                bleService.removeCallback();
                disconnect();
                finish();
                stopScan();
            } else if (Constant.ACTION_BUZZER.equals(action)) {
                boolean isUnit = intent.getBooleanExtra("unit", true);
                boolean isBuzzer = intent.getBooleanExtra("buzzer", true);
                int interval = intent.getIntExtra("interval", 5);
                log("单位: " + isUnit + " buzzer=" + isBuzzer + " interval=" + interval);
                // Only the buzzer flag from this broadcast is sent to the device.
                sendBuzzer(isBuzzer);
            } else if (Constant.ACTION_ALARM_I.equals(action))//闹铃
            {
                // Fired by the AlarmManager intent from setTimer when a probe's countdown ends.
                // The probe is set idle with its full duration and raises a timer alarm (16).
                int id = intent.getIntExtra("id", 0);
                log("报警了................................................" + id);
                for (ProbeBean bean : mList) {
                    if (bean.getId() == id) {
                        //设置闹铃
                        bean.setStart(true);
                        bean.setAlarmTime(false);
                        bean.setTimerRunningTime(bean.getTimer());
                        showAlarmDialog(bean, 16);
                        break;
                    }
                }
                adapter.setNotifyDataSetChanged();
            } else if (Constant.ACTION_ALARM_II.equals(action)) {

            }
        }
    }

    @Override
    protected void onDestroy() {
        log("onDestroy...");
        // The receiver is unregistered once, which removes both registrations made in
        // initBroadCastReceiver.
        unregisterReceiver(mReceiver);
        if (bleService != null) {
            unbindService(conn);
        }

        if (mHandler != null) {
            // Removing all messages also ends the self-reposting TIMER_WHAT tick and any pending
            // disconnect or upgrade timeouts.
            mHandler.removeCallbacksAndMessages(null);
        }
        clearScreenOn();
        super.onDestroy();
    }


    /**
     * When false, a dropped link does not ring after its grace period. updateConnected and
     * STATE_ON set it; STATE_OFF and the device exit packet (0xa2) clear it.
     */
    private boolean mDisconnectAlarm;

    /**
     * 解析数据
     *
     * @param value
     */
    private void analysisPackage(byte[] value) {
        int length = value.length;

        // Packets shorter than 6 bytes or without the 0x55 0xAA header are ignored. Byte 4 holds
        // the command, as in the frames sent.
        if (length < 6) {
            return;
        }
        //包头都是一样的
        if ((value[0] & 0XFF) != 0x55 || (value[1] & 0XFF) != 0xAA) {
            return;
        }

        int cmd = (value[4] & 0xff);
        switch (cmd) {
            case 0xa0:

                // Layout of the 0xa0 reply: byte 5 battery, bytes 6 and 7 firmware version parts,
                // byte 8 unit, byte 9 buzzer. Version bytes 1 and 5 give the name "1.5" and
                // versionCode 1 * 10 + 5 = 15.
                int battery = (value[5] & 0xff);
                String fName = Integer.toHexString(value[6]) + "." + Integer.toHexString(value[7]);
                int unit = (value[8] & 0xff);
                int buzzer = (value[9] & 0xff);
                int versionCode = (value[6] & 0xff) * 10 + (value[7] & 0xff);

                mDeviceBean.setVersionCode(versionCode);

                mDeviceBean.setFirmware(fName);
                mDeviceBean.setBattery(battery);
                DBManage.getInstance().save(mDeviceBean);
                updateBatteryAndName(true, battery);

                // The device's unit wins: if it differs from the app's, the app adopts it, redraws
                // and saves it.
                int currentUnit = Constant.DEVICE_UNIT ? 1 : 0;
                if (currentUnit != unit) {
                    Constant.DEVICE_UNIT = (unit == 0) ? false : true;
                    adapter.notifyDataSetChanged();
                    SpUtils.putBoolean(HomeActivity.this, Constant.SP_DEVICE_UNIT, Constant.DEVICE_UNIT);
                }
                break;
            case 0xa1:
                int deviceType = mDeviceBean.getDeviceType();
                //先解析出探头温度
                if (deviceType >= 0 && deviceType <= 6) {
                    for (int i = 0; i < deviceType; i++) {
                        int probeTemp;
                        // 0xff 0xff marks an unplugged probe, stored as the sentinel -2000.
                        if (((value[(i * 2 + 5)] & 0xff) == 0xff) && ((value[(i * 2 + 5) + 1] & 0xff) == 0xff)) {
                            //探头未接入
                            tempArrays[i] = -2000;
                        } else {
                            // Sign-magnitude decode: bytes 0x84 0xCE give (0x04 << 8) | 0xCE =
                            // 1230, and the set sign bit makes it -1230.
                            probeTemp = (value[5 + i * 2] & 0x7f) << 8 & 0xff00 | value[(i * 2 + 5 + 1)] & 0xff;
                            if ((value[(i * 2 + 5)] & 0x80) != 0) {
                                probeTemp *= -1;
                            }

                            tempArrays[i] = probeTemp;
                        }
                    }
                }


                for (int i = 0; i < deviceType; i++) {
                    for (ProbeBean probeBean : mList) {
                        if (probeBean.getId() == i) {
                            int temp = probeBean.getIsBarHasTempOrTimer();
                            if (tempArrays[i] == -2000) {
                                //不显示
                                probeBean.setTempSort(probeBean.getId() + 6);
                                probeBean.setIsBarHasTempOrTimer(temp & 0xfe);
                            } else {
                                probeBean.setTemp(tempArrays[i]);
                                //显示温度
                                probeBean.setIsBarHasTempOrTimer(temp | 1);
                                probeBean.setTempSort(probeBean.getId());
                            }
                            break;
                        }
                    }

                }


                // Redraws only in the foreground and not while the adapter reports a click in
                // progress.
                if (!Constant.isAppBackstage) {
                    //不在后台
                    if (!adapter.isClick()) {
                        adapter.setNotifyDataSetChanged();
                    }

                }
                break;
            case 0xa2:
                //断开连接
                mDisconnectAlarm = false;
                startScan();
                updateDisconnected(true);
                isChangeData = true;
                break;
            case 0xa5:
                // Device alarm: byte 5 is the probe id and byte 6 the alarm type. Types 3 and 4
                // are acknowledged, and when the packet is longer than 9 bytes they carry the
                // temperature in bytes 7 and 8 in the same sign-magnitude form.
                int id = (value[5] & 0xff);
                int alarmType = (value[6] & 0xff);
                log("主动报警 id= " + id + " ,报警类型 =" + alarmType + " ");
                if (alarmType == 1) {
                    //电池不足
                    showAlarmDialog(null, alarmType);
                } else if (alarmType == 3) {

                    sendResultAlarmCmd(id, alarmType);

                    // 66666 stands for 'no temperature in this packet', so the probe keeps its
                    // last reading.
                    int temp = 66666;
                    if (value.length > 9) {
                        temp = (value[7] & 0x7f) << 8 & 0xff00 | value[8] & 0xff;
                        if ((value[7] & 0x80) != 0) {
                            temp *= -1;
                        }
                    }
                    for (ProbeBean bean : mList) {
                        if (id == bean.getId()) {
                            if (temp != 66666) {
                                bean.setTemp(temp);
                            }
                            adapter.notifyDataSetChanged();
                            showAlarmDialog(bean, alarmType);
                            break;
                        }
                    }


                } else if (alarmType == 4) {
                    //给出应答指令
                    sendResultAlarmCmd(id, alarmType);

                    int temp = 66666;
                    if (value.length > 9) {
                        temp = (value[7] & 0x7f) << 8 & 0xff00 | value[8] & 0xff;
                        if ((value[7] & 0x80) != 0) {
                            temp *= -1;
                        }
                    }
                    for (ProbeBean bean : mList) {
                        if (id == bean.getId()) {
                            if (temp != 66666) {
                                bean.setTemp(temp);
                            }
                            adapter.notifyDataSetChanged();
                            showAlarmDialog(bean, alarmType);
                            break;
                        }
                    }

                } else if (alarmType == 5) {

                    for (ProbeBean bean : mList) {
                        if (id == bean.getId()) {
                            // Type 5 disarms this probe's temperature alarm and silences it.
                            // showAlarmDialog cancels every other ringing alarm first.
                            bean.setAlarmDegree(false);
                            showAlarmDialog(bean, alarmType);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } else if (alarmType == 6) {

                    // Type 6 silences this probe only; showAlarmDialog skips the 'cancel all
                    // alarms' loop for it.
                    for (ProbeBean bean : mList) {
                        if (id == bean.getId()) {
                            showAlarmDialog(bean, alarmType);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 0xa6:

                // Reply to the unit and interval command; 0 means success, and the result is only
                // logged.
                int flag = (value[5] & 0xff);
                log("设置温度单位和警报间隔返回 value= " + flag);
                if (flag == 0) {
                    log("设置温度单位和警报间隔返回成功 " + flag);
                }
                break;
            case 0xa9:

                // Reply to a timer command. It clears any alarm dialog through type 17, which also
                // cancels every ringing alarm first.
                int probeId = (value[5] & 0xff);
                int isOk = (value[6] & 0xff);

                for (ProbeBean bean : mList) {
                    if (probeId == bean.getId()) {
                        showAlarmDialog(null, 17);
                        break;
                    }
                }

                isChangeData = true;
                break;
        }
    }


    /**
     * 显示警报
     */
    private void showAlarmDialog(final ProbeBean bean, final int alertType) {

        // Alarm types: 1 low battery, 3 below the minimum, 4 target reached, 5 and 6 silence one
        // probe, 16 timer ended, 17 cancel, 0xff disconnected. Types 3, 4 and 16 need a non-null
        // bean, and every caller of those types passes one.
        log("showAlarmDialog.... alertType = " + alertType);
        String title = getString(R.string.alert);
        String content = "";
        int drawId = R.mipmap.popup_alert;

        boolean isAlarm = true;


        //取消所有报警
        if (alertType != 6) {
            // Any new alarm except type 6 first stops every ringing probe, on the device and in
            // the app, so only one alarm rings at a time.
            for (ProbeBean probeBean : mList) {
                if (probeBean.isAlarming()) {
                    //停止测温音响
                    cancelAlarm(probeBean, 4);
                } else if (probeBean.isTimerAlarming()) {
                    cancelAlarm(probeBean, 16);
                }
            }
        }


        switch (alertType) {
            case 1:
                //电池不足
                title = getString(R.string.battery);
                content = getString(R.string.low_battery);

                break;
            case 3:
                //探头温度低于设置的最低温度
                bean.setAlarming(true);
                title = getString(R.string.ch) + (bean.getId() + 1);
                content = getString(R.string.temp_lower);

                break;
            case 4:
                //探头的温度达到了设置的温度
                bean.setAlarming(true);
                title = getString(R.string.ch) + (bean.getId() + 1);
                content = getString(R.string.temp_reached);
                break;

            case 5:
                //关闭指定探头的温度报警
                if (bean != null) {
                    bean.setAlarming(false);
                }
                isAlarm = false;
                break;
            case 6:

                if (bean != null) {
                    bean.setAlarming(false);
                }
                isAlarm = false;
                break;
            // Marks the timer as ringing and tells the device the countdown ended (1). Dismissing
            // it later sends 0 through cancelAlarm.
            case 16://同步计时报警
                bean.setTimerAlarming(true);
                title = getString(R.string.ch) + (bean.getId() + 1);
                content = getString(R.string.timer_ended);

                //主动发送计时信号，停止计时器
                sendTimerAlarm(bean.getId(), 1);

                break;
            case 17:
                //取消
                isAlarm = false;
                if (bean != null) {
                    bean.setTimerAlarming(false);
                }

                break;
            case 0xff:

                title = getString(R.string.disconnection);
                content = getString(R.string.disconnected_device);
                drawId = R.mipmap.ble_list_disconnected3;
                break;
            default:
                isAlarm = false;
                break;
        }

        // Clears any posted alarm notification before a new alarm rings or is shown.
        if (manager != null) {
            manager.cancelAll();
        }
        // At most one alarm dialog is kept: the old one is closed and its sound and vibration
        // stopped.
        if (alarmDialog != null) {
            alarmDialog.dismiss();
            alarmDialog.cancel();
            stopSoundPool();
            cancelVibrator();
        }

        if (isAlarm) {

            // In the background a notification is posted instead of the dialog, tone and
            // vibration.
            if (Constant.isAppBackstage) {
                //通知提醒
                alarmNotification(title, content, alertType);
            } else {
                //显示报警界面
                //报警音
                if (alertType != 0xff) {
                    // A disconnect alarm (0xff) vibrates but plays no tone; every other alarm type
                    // plays the looping tone.
                    startSound();
                }

                setVibrator();

                log("show alarmDialog = " + App.APP.getAppManager().getTopActivity().getClass().getSimpleName());
                // The dialog is attached to the app's top activity, so it shows over whichever of
                // the app's screens is visible.
                alarmDialog = new AlarmDialog(App.APP.getAppManager().getTopActivity(), title, content, drawId, getString(R.string.ok), null, new AlarmDialog.OnAlarmDialogListener() {
                    @Override
                    public void onLeft() {
                        /**
                         * 底部按钮  停止按钮，取消掉后续的报警
                         */
                        mHandler.removeMessages(DISCONNECT_ALARM_WHAT);
                        mHandler.removeMessages(DISCONNECT_ALARM_INTERVAL_WHAT);

                        /**
                         * 停止报警
                         */
                        log("停止报警 : " + alertType);
                        // cancelAlarm acts only on types 3, 4 and 16. For types 1 and 0xff the
                        // bean is null and the default branch never touches it.
                        cancelAlarm(bean, alertType);
                        stopSoundPool();
                        cancelVibrator();
                    }

                    @Override
                    public void onRight() {
                    }

                    @Override
                    public void onDismiss() {

                        log("alarm dismiss.....");
                    }
                });
                log("alarmDialog = " + alarmDialog);
            }
        }
    }

    private void alarmNotification(String title, String content, int alertType) {

        // 定义Notification的各种属性
        Notification.Builder builder;
        // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
        long[] pattern = {0, 1000, 500, 1000};
        Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.h);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On Android O and later the sound and vibration come from the channel, created with
            // maximum importance. Below O, the sound and vibrate fields set on the notification
            // below are used.
            String id = "channel_01";
            String name = "channel_name";
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MAX);
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setShowBadge(true);
            // 设置通知出现时的震动（如果 android 设备支持的话）
            if (Constant.DEVICE_VIBRATION) {
                mChannel.setVibrationPattern(pattern);
                mChannel.enableVibration(true);
            }

            mChannel.enableLights(true);
            if (Constant.DEVICE_RING) {
                // Ring and vibration follow the user settings, and disconnect alarms get no sound,
                // as in the foreground path.
                if (alertType != 0xff) {
                    //音乐播放
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build();
                    mChannel.setSound(uri, audioAttributes);
                }
            }


            //在notificationManager中创建该通知渠道
            manager.createNotificationChannel(mChannel);
            builder = new Notification.Builder(this, id);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(R.mipmap.logo);                //设置图标
        builder.setContentTitle(title);            //设置大标题
        builder.setContentText(content);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //设置通知公开可见
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());

        final Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
        // Tapping the notification reopens HomeActivity; FLAG_UPDATE_CURRENT reuses request code 1
        // each time.
        final PendingIntent pi = PendingIntent.getActivity(HomeActivity.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        builder.setContentIntent(pi);
        final Notification notification = builder.build();
        //通知响应后自动消失
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // FLAG_INSISTENT repeats the sound until the notification is opened or cancelled.
        notification.flags |= Notification.FLAG_INSISTENT;
        if (Constant.DEVICE_VIBRATION) {
            notification.vibrate = pattern;
        }
        if (Constant.DEVICE_RING) {
            if (alertType != 0xff) {
                //音乐播放
                notification.sound = uri;
            }
        }
        // Every alarm uses notification id 1, so a new alarm replaces the previous one instead of
        // stacking.
        manager.notify(1, notification);

    }


    /**
     * 连接服务
     */
    private void initService() {

        // startService keeps the service running apart from this binding, and BIND_AUTO_CREATE
        // creates it if needed. Called from onStart and from onServiceDisconnected.
        intentService = new Intent(this, BleService.class);
        startService(intentService);
        bindService(intentService, conn, Context.BIND_AUTO_CREATE);
    }


    /**
     * DFU write handshake with the OTA worker: 0xff means start, 0 means a frame is waiting for
     * its write callback, 1 means the last write succeeded and 2 means it failed. It is static, so
     * every instance of this activity shares it.
     */
    private static int charWriteSuccFlag = 0;
    boolean isVibrating;

    /**
     * Write offset into otaData. writeDfu copies each frame sent there so that saveOTA can dump
     * the whole stream after the upgrade.
     */
    int sendLength = 0;
    private int otaPackageLen = 0;
    byte[] otaData;
    int checkNotifyCount;
    /**
     * Keeps the OTA loop running. Disconnect, Bluetooth turning off and the upgrade timeout clear
     * it; startOtaProc sets it.
     */
    private boolean connectFlag = true;


    /**
     * Turns off one alarm. Temperature alarms (3 and 4) disarm the probe and send a stop warning;
     * timer alarms (16) clear the ringing flag and send timer command 0. Any other type does
     * nothing.
     */
    private void cancelAlarm(ProbeBean bean, int alertType) {
        //取消所有报警
        switch (alertType) {
            case 3:
                //探头温度低于设置的最低温度
                bean.setAlarmDegree(false);
                bean.setAlarming(false);
                sendStopWarn(bean.getId());
                break;
            case 4:
                //探头的温度达到了设置的温度
                bean.setAlarmDegree(false);
                bean.setAlarming(false);
                sendStopWarn(bean.getId());
                break;
            case 16://同步计时报警
                //回复应答信号
                bean.setTimerAlarming(false);
                //主动发送计时信号，停止计时器
                sendTimerAlarm(bean.getId(), 0);

                break;
            default:
                break;
        }
    }


    /**
     * 安卓自带得闹钟
     *
     * @param id
     * @param time
     */
    private void setTimer(int id, int time) {
        // One alarm per probe: an existing one for the id is cancelled first, and the broadcast
        // later reaches mReceiver as ACTION_ALARM_I with the id.
        log("setTimer id = " + id);

        PendingIntent pendingIntent = pendingIntentArrayMap.get(id);
        if (pendingIntent != null) {
            stopTimer(id);
        }
        Intent intent = new Intent(Constant.ACTION_ALARM_I);
        intent.putExtra("id", id);
        // The probe id is the request code, so each probe gets its own intent instead of replacing
        // another probe's.
        pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
        pendingIntentArrayMap.put(id, pendingIntent);


        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The duration is in seconds: 90 gives 90000 ms after now. RTC_WAKEUP wakes the device to
        // deliver it.
        long time2 = time * 1000 + System.currentTimeMillis();

        alarmService.set(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
    }

    private void stopTimer(int id) {
        log("stop timer " + id);
        // Does nothing when no alarm is stored for the id, so it can be called freely on idle
        // probes.
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pi = pendingIntentArrayMap.get(id);
        if (pi != null) {
            alarmManager.cancel(pi);
            pendingIntentArrayMap.remove(id);
        }
    }


    private void startSound() {
        // Plays only when ring is enabled. The previous pool is released first, so each alarm
        // loads the tone into a new pool; playback starts when loading completes and loops without
        // end (loop -1) until stopSoundPool.
        if (Constant.DEVICE_RING) {
            int mediaID = R.raw.h;
            stopSoundPool();
            if (soundPool == null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SoundPool.Builder builder = new SoundPool.Builder();
                    builder.setMaxStreams(1);
                    AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                    attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                    builder.setAudioAttributes(attrBuilder.build());
                    soundPool = builder.build();
                } else {
                    soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
                }
            }
            soundPool.load(this, mediaID, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    int playId = soundPool.play(1, 1f, 1f, 0, -1, 1);
                    log("playId = " + playId);
                }
            });
        }
    }

    private void stopSoundPool() {
        // Releasing and nulling the pool means the next startSound builds a new one.
        if (soundPool != null) {
            soundPool.stop(1);
            soundPool.release();
            soundPool = null;
        }
    }

    private void setVibrator() {

        // The isVibrating flag keeps a second alarm from restarting the pattern while it is
        // already running.
        if (Constant.DEVICE_VIBRATION && !isVibrating) {
            if (mVibrator != null) {
                if (mVibrator.hasVibrator()) {
                    // Pairs of off and on times, 500 ms off and 2000 ms on; repeat index 0 loops
                    // the whole pattern until cancelVibrator.
                    long[] pattern = {500, 2000, 500, 2000, 500, 2000, 500, 2000}; // 停止时间  开启时间
                    mVibrator.vibrate(pattern, 0);
                }
            }
            isVibrating = true;
        }

    }

    private void cancelVibrator() {
        // Clears the flag first, so the next setVibrator can start again.
        isVibrating = false;
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }


    private class MyHandler extends Handler {
        private WeakReference<HomeActivity> weak;

        public MyHandler(HomeActivity activity) {
            weak = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Forwards a message only while the activity can still be reached through the weak
            // reference.
            HomeActivity activity = weak.get();
            if (activity != null) {
                activity.onHandleMessage(msg);
            }
        }
    }

    private void onHandleMessage(Message msg) {
        switch (msg.what) {
            case DISCONNECT_WHAT:
                // The 20-second grace has ended with no reconnect, so the screen shows
                // disconnected with timers still running. If the alarm is enabled it rings.
                updateDisconnected(false);
                int errorCode = msg.arg1;
                log("status = " + errorCode + " mDisconnectAlarm = " + mDisconnectAlarm);
                if (mDisconnectAlarm) {
                    showAlarmDialog(null, 0xff);

                    if (!Constant.isAppBackstage) {
                        // In the foreground the tone and vibration stop after 10 s and the alarm
                        // repeats every DEVICE_INTERVAL minutes; for 5 that is 5 * 60 * 1000 =
                        // 300000 ms.
                        mHandler.sendEmptyMessageDelayed(DISCONNECT_ALARM_WHAT, 10 * 1000);
                        mHandler.sendEmptyMessageDelayed(DISCONNECT_ALARM_INTERVAL_WHAT, Constant.DEVICE_INTERVAL * 60 * 1000);

                    }
                }
                break;
            case SET_TEMP_RESULT_WHAT:

                // Sent one second after new limits are saved for a running temperature probe, to
                // arm it on the device with type 0 (range) or 1.
                int id = msg.arg1;
                for (ProbeBean bean : mList) {
                    if (bean.getId() == id) {
                        sendSetDeviceTemp(bean.getId(), bean.isMinTemp() ? 0 : 1, bean.getSetMaxTemp(), bean.getSetMinTemp());
                        break;
                    }
                }

                break;
            case SET_TEMP_WHAT:
                //发送探针指令,重连需要做的首要防护
                for (ProbeBean bean : mList) {
                    // After connecting, each probe's state is pushed again. A temperature probe is
                    // disarmed (2) when idle or armed with its limits when running. A timer probe
                    // gets 3 when idle or 2 when running.
                    int probeId = bean.getId();
                    int setStatus = bean.getSetStatus();
                    if (setStatus == 1) {

                        if (bean.isStart()) {
                            //运行测温
                            sendSetDeviceTemp(probeId, 2, bean.getSetMaxTemp(), bean.getSetMinTemp());
                        } else {
                            //需要测温
                            sendSetDeviceTemp(probeId, bean.isMinTemp() ? 0 : 1, bean.getSetMaxTemp(), bean.getSetMinTemp());
                        }
                    } else if (setStatus == 2) {
                        sendTimerAlarm(bean.getId(), bean.isStart() ? 3 : 2);
                    }
                }

                break;
            case ALARM_DIALOG_WHAT:
                showAlarmDialog(null, 1);
                break;
            case ALARM_DIALOG_HIDE_WHAT:
                if (alarmDialog != null) {
                    alarmDialog.dismiss();
                    //关闭报警
                    alarmDialog.cancel();
                    alarmDialog = null;

                }

                break;
            // Fires once a second and walks every running probe (isStart false). Temperature
            // probes count elapsed seconds up and timer probes count down.
            case TIMER_WHAT:

                boolean isRefresh = false;
                //每秒钟为触发下，检查报警
                for (ProbeBean bean : mList) {
                    int setStatus = bean.getSetStatus();
                    int time = bean.getTimerRunningTime();

                    //开始计时的剩余时长
                    if (!bean.isStart()) {

                        boolean isTimerOnce = false;
                        if (setStatus != 0) {
                            if (setStatus == 1) {
                                time++;
                            } else {
                                // Countdown trace with a 3-second timer: ticks store 2, 1 and 0,
                                // then the fourth tick sees 0, sets the probe idle, rings alarm
                                // 16, cancels its AlarmManager alarm and reloads 3.
                                if (time <= 0) {
                                    //时间到了
                                    bean.setStart(true);
                                    bean.setAlarmTime(false);
                                    time = 0;
                                    //需要报警显示
                                    showAlarmDialog(bean, 16);
                                    stopTimer(bean.getId());

                                    isTimerOnce = true;
                                }
                                time--;
                            }
                        }
                        if (isTimerOnce) {
                            bean.setTimerRunningTime(bean.getTimer());
                        } else {
                            bean.setTimerRunningTime(time);
                        }
                        isRefresh = true;


                    }
                }

                if (isRefresh) {
                    if (!Constant.isAppBackstage) {
                        //不在后台
                        adapter.setNotifyDataSetChanged();
                    }
                }
                // Reposts itself, so the tick runs until onDestroy removes all messages.
                mHandler.sendEmptyMessageDelayed(TIMER_WHAT, 1000);
                break;
            case DISCONNECT_ALARM_WHAT:
                // Ends the tone and vibration 10 s into a disconnect alarm; the dialog stays until
                // dismissed.
                stopSoundPool();
                cancelVibrator();
                break;
            case DISCONNECT_ALARM_INTERVAL_WHAT:
                // Rings the disconnect alarm again and schedules both the 10-second silence and
                // the next repeat, so this loop continues until a reconnect or dismissal removes
                // the messages.
                showAlarmDialog(null, 0xff);
                mHandler.sendEmptyMessageDelayed(DISCONNECT_ALARM_WHAT, 10 * 1000);
                mHandler.sendEmptyMessageDelayed(DISCONNECT_ALARM_INTERVAL_WHAT, Constant.DEVICE_INTERVAL * 60 * 1000);
                break;

            case DFU_SUCCESS_WHAT:
                log("升级完成");
                // The upgrade finished first, so its timeout is dropped and the screen may sleep
                // again.
                mHandler.removeMessages(DFU_TIMEOUT_WHAT);
                hideWaitDialog();
                clearScreenOn();
                break;
            case DFU_TIMEOUT_WHAT:
                toast(getString(R.string.upgrade_timeout));
                // The upgrade ran out of time or its file could not be read: the OTA loop stops
                // and the wait dialog and screen-on lock are released.
                connectFlag = false;
                hideWaitDialog();
                clearScreenOn();
                break;
            case CHECK_NOTIFY_WHAT:
                // The notification prompt shows while the stored count is 0 or 1 and increments
                // only in the foreground, so it is offered at most twice across launches: 0
                // becomes 1, then 1 becomes 2.
                if (checkNotifyCount <= 1) {
                    //提升通知打开
                    if (!Constant.isAppBackstage) {
                        checkNotifyCount++;
                    }

                    SpUtils.putInt(HomeActivity.this, Constant.SP_CHECK_NOTIFY, checkNotifyCount);
                    if (!PermissionsUtil.isNotificationEnabled(this)) {
                        //需要打开通知
                        new DeleteDialog(this, getString(R.string.message), getString(R.string.allow_notify), getString(R.string.cancel), getString(R.string.set), new DeleteDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(View view) {
                                IntentUtil.startAppSettings(HomeActivity.this);
                            }
                        });
                    }
                }

                break;

            case CHECK_VERSION_WHAT:
                // Both checks run once, three seconds after onCreate.
                checkVersionUpdate();
                checkFirmwareUpdate();
                break;
            case CHECK_UPDATE_WHAT:

                Version.VersionData versionData = (Version.VersionData) msg.obj;
                // The storage permission is needed before the APK is downloaded to the public
                // Download folder; on denial nothing further happens.
                checkPermission(Constant.needPermissions[2], getString(R.string.write_sd), 12, new BaseActivity.OnRequestPermissionLister() {
                    @Override
                    public void onResult(boolean result) {

                        log("OnRequestPermissionLister = " + result);
                        if (result) {
                            showNoticeDialog(versionData);
                        }

                    }
                });


                break;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (isChangeData) {
            // Saves the full probe list only if something marked it dirty since the last save.
            DBManage.getInstance().saveArray(mList);
            isChangeData = false;
        }

        if (mWakeLock != null) {
            // Releases a held upgrade wake lock once the screen is no longer visible; the
            // screen-on window flag stays until clearScreenOn.
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * 退出程序后，是否允许屏幕熄灭，清理操作
     */
    private void clearScreenOn() {
        // Undoes both upgrade locks: the window's keep-screen-on flag and the wake lock.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * 屏幕唤醒
     */

    @SuppressLint({"Assert", "InvalidWakeLockTag"})
    public void acquireWakeLock() {
        if (mWakeLock == null) {
            pManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off; acquire
            // times out after 60 * 60 * 1000 = 3600000 ms, one hour.
            mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getSimpleName());
        }
        mWakeLock.acquire(60 * 60 * 1000L);
    }


    public void checkVersionUpdate() {

        RequestParams requestParams = new RequestParams("https://api.thermo-cloud.example/api/index/getAppversion.html");
        // The platform's certificate checks, not the HTTP library's default that trusts every certificate.
        requestParams.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        // The request identifies this app by its app id and platform.
        requestParams.addBodyParameter("appid", Constant.APP_ID);
        requestParams.addBodyParameter("app_type", "android");
        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                log("onSuccess " + result);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        Gson gson = new Gson();
                        Version version = gson.fromJson(result, Version.class);
                        // error_code 0 marks a good answer. Each entry with a version above the
                        // installed version code posts its own CHECK_UPDATE_WHAT, so several newer
                        // entries give several prompts.
                        if (version != null && version.getError_code() == 0) {
                            int intVersion = Utils.getIntVersion(HomeActivity.this);
                            for (Version.VersionData versionData : version.getData()) {
                                if (versionData.getVersion() > intVersion) {
                                    Message message = mHandler.obtainMessage();
                                    message.obj = versionData;
                                    message.what = CHECK_UPDATE_WHAT;
                                    mHandler.sendMessage(message);
                                }
                            }

                        }
                    } catch (Exception e) {
                        L.d("lyl", e.getMessage());
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void showNoticeDialog(final Version.VersionData versionData) {
        View inflate = View.inflate(HomeActivity.this, R.layout.update_tips, null);
        TextView update_text = inflate.findViewById(R.id.update_text);
        TextView cancel = inflate.findViewById(R.id.cancel_download);
        TextView download = inflate.findViewById(R.id.download);
        String update_log = versionData.getUpdate_log();
        // An empty update log falls back to a generic 'new version' text.
        if (TextUtils.isEmpty(update_log)) {
            update_log = getString(R.string.activity_main_new_version);
        }
        update_text.setText(update_log);
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setCancelable(false);
        builder.setView(inflate);
        // is_update 0 makes the update optional: the dialog can be cancelled and shows a cancel
        // button. Any other value makes it non-cancellable, with only the download button.
        if (versionData.getIs_update() == 0) {
            builder.setCancelable(true);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }
        final AlertDialog dialog = builder.create();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDownloadDialog(versionData);
            }
        });
        dialog.show();
    }

    /**
     * 弹出下载更新apk对话框
     */
    private void showDownloadDialog(Version.VersionData versionData) {
        // Nothing happens without a download address.
        if (TextUtils.isEmpty(versionData.getUpurl())) {
            return;
        }
        View view = View.inflate(HomeActivity.this, R.layout.download_dialog, null);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        final TextView progress_start = view.findViewById(R.id.progress_start);
        final TextView progress_total = view.findViewById(R.id.progress_total);
        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Any earlier APK at the target path is deleted, so the download does not keep an old
        // file.
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator + Constant.APK_NAME;
        L.i(TAG, " savePath=" + savePath);
        File file = new File(savePath);
        if (file.exists()) {
            file.delete();
        }
        RequestParams requestParams = new RequestParams(versionData.getUpurl());
        requestParams.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        requestParams.setSaveFilePath(savePath);
        x.http().get(requestParams, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                // On success the progress dialog closes and the saved APK goes to Utils.install;
                // if install permission is missing, the result returns as request code 1001 in
                // onActivityResult.
                dialog.dismiss();
                dialog.cancel();
                Utils.install(HomeActivity.this, Constant.APK_NAME, getString(R.string.prompt), getString(R.string.allow_install));
                L.w("lyl", "result onSuccess 3 ");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                L.i("lyl", "result onError   " + isOnCallback + " ex=" + ex.getMessage());
                dialog.dismiss();
                dialog.cancel();
                Toast.makeText(HomeActivity.this, R.string.activity_main_download_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                L.i("lyl", cex.getMessage());
                dialog.dismiss();
                dialog.cancel();
            }

            @Override
            public void onFinished() {
                // Closes the dialog as well, whichever way the download ended.
                L.i("lyl", "onFinished");
                dialog.dismiss();
                dialog.cancel();
            }

            @Override
            public void onWaiting() {
                L.i("lyl", "onWaiting");
            }

            @Override
            public void onStarted() {
                L.i("lyl", "onStarted");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // Byte counts are shown in megabytes to one decimal: 1572864 bytes gives 1.5 and
                // the text "1.5M", while 5242880 bytes formats as "5" and shows "5.0M" after
                // parseDouble.
                BigDecimal currentBytes = new BigDecimal(current);
                BigDecimal totalBytes = new BigDecimal(total);

                BigDecimal kilo = new BigDecimal(1024);

                BigDecimal currentMegabytes = currentBytes.divide(kilo).divide(kilo);
                BigDecimal totalMegabytes = totalBytes.divide(kilo).divide(kilo);
                DecimalFormat decimalFormat = new DecimalFormat("#.#");
                String currentText = decimalFormat.format(currentMegabytes.doubleValue());
                double currentShown = Double.parseDouble(currentText);
                String totalText = decimalFormat.format(totalMegabytes.doubleValue());
                double totalShown = Double.parseDouble(totalText);
                // The bar itself works in raw bytes cast to int.
                progressBar.setProgress((int) current);
                progressBar.setMax((int) total);
                progress_start.setText(currentShown + "M");
                progress_total.setText(totalShown + "M");
            }
        });
    }


    private void writeDfu(byte[] frame) {
        // Frames are sent only while connected. Each sent frame is also copied into otaData at
        // sendLength, building the record saveOTA writes out later.
        if (bleService != null && bleService.isConnect()) {


            System.arraycopy(frame, 0, otaData, sendLength, frame.length);
            sendLength += frame.length;
            bleService.queueWrite(UUID.fromString(Constant.service_dfu_uuid),

                    UUID.fromString(Constant.write_dfu_uuid), frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }


    public void checkFirmwareUpdate() {

        // Fetches the firmware list; the first entry for this app id decides whether a newer image
        // is downloaded.
        RequestParams requestParams = new RequestParams("https://api.thermo-cloud.example/dfu/DfuConfig.html");
        requestParams.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        x.http().get(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        Gson gson = new Gson();
                        FirmwareConfig firmwareConfig = gson.fromJson(result, FirmwareConfig.class);
                        if (firmwareConfig != null) {
                            List<FirmwareConfig.Config> configs = firmwareConfig.getLs();
                            if (configs != null && !configs.isEmpty()) {
                                for (final FirmwareConfig.Config config : configs) {
                                    if (Constant.APP_ID.equals(config.getAppid())) {
                                        log(config.toString());
                                        // Newer means a higher version than the one stored from
                                        // the last successful download (FIRMWARE_VERSION, cleared
                                        // by unbinding).
                                        if (config.getV() > Constant.FIRMWARE_VERSION) {
                                            //更新固件
                                            // 更新的版本号
                                            if (TextUtils.isEmpty(config.getUpurl())) {
                                                // A matching entry with no address ends the whole
                                                // success callback.
                                                return;
                                            }
                                            checkPermission(Constant.needPermissions[2], getString(R.string.write_sd), 13, new BaseActivity.OnRequestPermissionLister() {
                                                @Override
                                                public void onResult(boolean result) {

                                                    log("OnRequestPermissionLister = " + result);
                                                    if (result) {
                                                        // Once permission is granted, the address and text
                                                        // are stored so checkFirmwareFile can download again
                                                        // later if the file is gone.
                                                        Constant.FIRMWARE_VERSION = config.getV();
                                                        SpUtils.putString(HomeActivity.this, Constant.FIRMWARE_URL, config.getUpurl());
                                                        SpUtils.putString(HomeActivity.this, Constant.FIRMWARE_TEXT, config.getVftext());
                                                        showDownloadFirmware(config, config.getUpurl());
                                                    }

                                                }
                                            });


                                        }
                                        // Stops at the first entry for this app id, whether or not
                                        // it was newer.
                                        break;
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        L.d("lyl", e.getMessage());
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                log(" onError: " + ex.getMessage());
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                log(" onCancelled: " + cex.getMessage());
            }

            @Override
            public void onFinished() {

            }
        });
    }


    private void showDownloadFirmware(final FirmwareConfig.Config config, String upurl) {

        // The image goes to the app's external cache under a fixed name, and any older copy is
        // deleted first.
        final String savePath = getExternalCacheDir().getPath() + File.separator + Constant.FIRMWARE_NAME;
        log("Firmware savePath =" + savePath);
        File file = new File(savePath);
        if (file.exists()) {
            file.delete();
        }
        RequestParams requestParams = new RequestParams(upurl);
        requestParams.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        requestParams.setSaveFilePath(savePath);
        x.http().get(requestParams, new org.xutils.common.Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                log("onSuccess ........");
                // The saved path lets checkFirmwareFile find the image later.
                SpUtils.putString(HomeActivity.this, Constant.FIRMWARE_PATH, savePath);
                // config is null when checkFirmwareFile downloads again from the stored address,
                // so the stored version number is left as it is.
                if (config != null) {
                    //下载成功
                    Constant.FIRMWARE_VERSION = config.getV();
                    SpUtils.putInt(HomeActivity.this, Constant.FIRMWARE_VERSION_CODE, config.getV());
                }

                // If an upgrade was requested while the file was missing, the transfer starts as
                // soon as the download ends, provided the link is still up.
                if (isConnected()) {
                    if (isUpdateFirmware) {
                        //刚好下载完了
                        startOtaProc(result);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                L.i("lyl", "result onError   " + isOnCallback + " ex=" + ex.getMessage());
                Toast.makeText(HomeActivity.this, R.string.activity_main_download_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {
                L.i("lyl", cex.getMessage());
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onWaiting() {
                L.i("lyl", "onWaiting");
            }

            @Override
            public void onStarted() {
                L.i("lyl", "onStarted");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
            }
        });
    }


    /**
     * 打包一帧升级数据：2字节序号、0xff、校验和、16字节固件内容
     *
     * @param otaFile     升级固件的内容
     * @param otaFilePos 当前固件偏移
     * @param maxlen       升级固件的总长度
     * @param otaBuffer    升级指令
     */
    private void packOtaFrame(byte[] otaFile, int otaFilePos, int maxlen, byte[] otaBuffer) {
        // Builds one 20-byte frame: bytes 0 and 1 the frame number (offset / 16) low byte first,
        // byte 2 fixed 0xff, byte 3 the check byte and bytes 4 to 19 the data. A last block
        // shorter than 16 bytes is zero-padded.
        int i, len, checkSum;
        int sn = otaFilePos / 16;//偏移
        checkSum = 0;
        if ((maxlen - otaFilePos) < 16) {
            i = (maxlen - otaFilePos);
        } else {
            i = 16;
        }
        otaBuffer[0] = (byte) (sn & 0xff);//取相对应的数据低位
        otaBuffer[1] = (byte) ((sn >> 8) & 0xff);//取相对应的数据高位
        otaBuffer[2] = (byte) (0xff);
        for (len = 0; len < i; len++) {
            checkSum += otaFile[len + otaFilePos] & 0xff;
            otaBuffer[len + 4] = otaFile[len + otaFilePos];
        }
        if (i < 16) {
            len = i;
            while (len < 16) {
                otaBuffer[len + 4] = (byte) 0x00;
                len++;
            }
        }
        // The check byte is 0xff minus the low byte of the sum of the data bytes, 0xff and both
        // frame-number bytes. For offset 32 the frame number is 2, giving 0x02 0x00 0xff and then
        // the check.
        checkSum += 0xff;
        checkSum += sn & 0xff;
        checkSum = (checkSum + (sn >> 8 & 0xff)) & 0xff;
        otaBuffer[3] = (byte) (0xff - checkSum);//校验
    }

    public void checkFirmwareFile() {

        // Marks the upgrade as requested and starts the five-minute timeout. If no firmware path
        // has ever been stored, nothing else happens until that timeout ends the wait.
        isUpdateFirmware = true;
        mHandler.sendEmptyMessageDelayed(DFU_TIMEOUT_WHAT, DFU_TIMEOUT * 1000);
        String firmwarePath = SpUtils.getString(this, Constant.FIRMWARE_PATH, "");
        File myFile;
        if (!TextUtils.isEmpty(firmwarePath)) {
            myFile = new File(firmwarePath);
            // When the saved file is gone, it is downloaded again from the stored address, and
            // showDownloadFirmware starts the transfer when done.
            if (!myFile.exists()) {
                //没有文件,在线下载
                String url = SpUtils.getString(HomeActivity.this, Constant.FIRMWARE_URL, "");
                showDownloadFirmware(null, url);
            } else {
                startOtaProc(myFile);
            }
        }
    }

    public void startOtaProc(final File myFile) {
        // Sets the flag that keeps the loop running; disconnect, Bluetooth turning off or the
        // timeout clear it.
        connectFlag = true;
        if (myFile.exists()) {
            new Thread() {
                @Override
                public void run() {
                    // One frame buffer is reused for every write; writeDfu copies it into otaData
                    // before queuing.
                    byte[] oneBleOtaBuf = new byte[20];
                    int otaFilePos = 0;
                    charWriteSuccFlag = 0xff;
                    byte[] otaFile = null;

                    try (FileInputStream fins = new FileInputStream(myFile)) {
                        // available() is taken as the file length. A length of 0 leaves otaFile
                        // null, and the loop below then ends at once.
                        otaPackageLen = fins.available();
                        if (otaPackageLen != 0) {
                            //不允许为空
                            otaFile = new byte[otaPackageLen];
                            fins.read(otaFile);
                        }
                        sendLength = 0;
                        // Room for every 20-byte frame plus one: a 100-byte image has 100 / 16 + 1
                        // = 7 frames, so 140 bytes.
                        otaData = new byte[(otaPackageLen / 16 + 1) * 20];

                    } catch (Exception e) {
                        e.printStackTrace();
                        // An unreadable file ends the update at once, with the timeout's message.
                        mHandler.removeMessages(DFU_TIMEOUT_WHAT);
                        mHandler.sendEmptyMessage(DFU_TIMEOUT_WHAT);
                        return;
                    }
                    log("otaPackageLen = " + otaPackageLen);
                    // Polls every 50 ms. Frames advance only after the DFU write callback sets the
                    // flag to 1, a failure (2) resends the same offset, and 0 waits for the
                    // callback.
                    while (connectFlag) {
                        if (otaPackageLen == 0) {
                            break;
                        }
                        log("otaFilePos = " + otaFilePos + " ,otaPackageLen =" + otaPackageLen);
                        // The first pass starts at offset 0 and sends at once without a callback.
                        if (charWriteSuccFlag == 0xff) {
                            charWriteSuccFlag = 1;
                            otaFilePos = 0;
                        } else if (charWriteSuccFlag == 1) {
                            otaFilePos += 16;
                        } else if (charWriteSuccFlag == 2) {
                            charWriteSuccFlag = 1;
                        }

                        // Once the offset passes the file length, success is posted to the
                        // handler, which drops the timeout and releases the locks.
                        if (otaFilePos < otaPackageLen)//未发送完则继续发送，否则结束升级
                        {
                            if (charWriteSuccFlag == 1) {
                                charWriteSuccFlag = 0;
                                packOtaFrame(otaFile, otaFilePos, otaPackageLen, oneBleOtaBuf);
                                writeDfu(oneBleOtaBuf);
                            }

                            try {
                                sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mHandler.sendEmptyMessage(DFU_SUCCESS_WHAT);

                            isUpdateFirmware = false;
                            otaPackageLen = 0;
                            break;
                        }
                    }
                    // Runs however the loop ended, writing whatever part of the stream was sent.
                    saveOTA();
                }
            }.start();
            // Cleared on the calling thread right after the worker starts, so a later firmware
            // download does not start a second transfer.
            isUpdateFirmware = false;
        }
    }

    public void saveOTA() {
        // Writes a hex text copy of the frames sent to Download/SaveOTA.txt in external storage.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator + "SaveOTA.txt";
        saveHexText(path, otaData);
    }

    private void saveHexText(String fPath, byte[] fileData) {
        File saveFile = new File(fPath);
        log("------File : " + fPath);
        // An existing file is deleted and a missing one created; the FileWriter then writes the
        // hex text of fileData to the path in both cases.
        if (!saveFile.exists()) {
            log("- not exist-----File : " + fPath);
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            saveFile.delete();
        }
        try {
            String st = ByteUtils.byteArrayToHexStringTxt(fileData);
            FileWriter writer = new FileWriter(fPath);
            writer.write(st);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
