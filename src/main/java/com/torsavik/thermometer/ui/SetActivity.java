/*
 * Shows the thermometer's settings screen and applies each change the user makes there. The alarm,
 * unit and interval settings are kept in static fields of Constant, which the screen reads when it
 * opens. Each change writes the new value back to that field, saves it through SpUtils, and for
 * unit, interval and buzzer also broadcasts an intent carrying the current unit, buzzer and
 * interval. The DeviceBean passed in the "device" extra supplies the firmware version, which both
 * the update badge and the firmware row compare against Constant.FIRMWARE_VERSION. The remaining
 * rows open dialogs for interval, deletion and firmware upgrade, or the language screen.
 */
package com.torsavik.thermometer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.bean.ProbeBean;
import com.torsavik.thermometer.dialog.AlarmDialog;
import com.torsavik.thermometer.dialog.DfuDialog;
import com.torsavik.thermometer.dialog.WheelDialog;
import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.rendatro.sdk.utils.ToastUtil;
import com.rendatro.sdk.utils.Utils;
import com.rendatro.sdk.utils.log.L;

/**
 * 设置页面
 */
public class SetActivity extends MyBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private DeviceBean bean;
    private ImageView iv_unit;
    private TextView tv_interval, tv_f_v, tv_new, tv_language;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        setBarTouMing19To20(0, 0);

        initView();

        // The bean is only read when an intent is present; the firmware-row click later reads bean
        // without a null check, so it relies on this extra having been set.
        Intent intent = getIntent();
        if (intent != null) {
            bean = (DeviceBean) intent.getSerializableExtra("device");
            // The version code is divided by 10 with integer division, so a code of 23 shows as 2
            // and is compared as 2.
            tv_f_v.setText(String.valueOf(bean.getVersionCode() / 10));
            if ((bean.getVersionCode() / 10) < Constant.FIRMWARE_VERSION) {
                tv_new.setVisibility(View.VISIBLE);
            } else {
                tv_new.setVisibility(View.GONE);
            }
        }
    }

    private void initView() {
        initHead();
        tv_interval = findViewById(R.id.tv_interval);
        tv_f_v = findViewById(R.id.tv_f_v);
        TextView tv_version = findViewById(R.id.tv_version);
        tv_new = findViewById(R.id.tv_new);
        tv_language = findViewById(R.id.tv_language);


        iv_unit = findViewById(R.id.iv_unit);

        Switch ring_switch = findViewById(R.id.ring_switch);
        Switch vibration_switch = findViewById(R.id.vibration_switch);
        Switch buzzer_switch = findViewById(R.id.buzzer_switch);

        // The switches are checked before their listeners are attached, so setting the starting
        // state does not call onCheckedChanged and re-save or re-broadcast the values.
        ring_switch.setChecked(Constant.DEVICE_RING);
        vibration_switch.setChecked(Constant.DEVICE_VIBRATION);
        buzzer_switch.setChecked(Constant.DEVICE_BUZZER);

        // A true DEVICE_UNIT selects the unit_button_f image and false selects unit_button_c;
        // changeUnit uses the same mapping.
        iv_unit.setImageDrawable(ContextCompat.getDrawable(this, Constant.DEVICE_UNIT ? R.mipmap.unit_button_f : R.mipmap.unit_button_c));


        ring_switch.setOnCheckedChangeListener(this);
        vibration_switch.setOnCheckedChangeListener(this);
        buzzer_switch.setOnCheckedChangeListener(this);
        iv_unit.setOnClickListener(this);

        tv_interval.setText(Constant.DEVICE_INTERVAL + getString(R.string.minute));

        tv_version.setText(Utils.getStringVersion(this));


    }

    private void initHead() {
        ImageView iv_left = findViewById(R.id.iv_left);
        ImageView iv_right = findViewById(R.id.iv_right);
        TextView tv_title = findViewById(R.id.tv_title);

        iv_left.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.back));
        iv_left.setOnClickListener(this);

        iv_right.setVisibility(View.GONE);

        tv_title.setText(getString(R.string.settings));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reading the saved index in onStart rather than onCreate refreshes the label when the
        // user comes back from LanguageActivity; 0 is used when nothing has been saved yet.
        Constant.LANGUAGE_POSITION = SpUtils.getInt(this, Constant.LANGUAGE_INDEX, 0);
        tv_language.setText(Constant.LANGUAGE_ARRAY[Constant.LANGUAGE_POSITION]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_unit:// 单位切换
                // The global flag is flipped first, so changeUnit and the broadcast it sends carry
                // the new value.
                Constant.DEVICE_UNIT = !Constant.DEVICE_UNIT;
                changeUnit(Constant.DEVICE_UNIT);

                break;

            case R.id.frame_interval:// 间隔
                final String[] data = {"5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60"};
                // Maps minutes to a wheel index, for example 15 / 5 - 1 = 2, which is "15" in
                // data; this holds only while DEVICE_INTERVAL is a multiple of 5 from 5 to 60.
                int pos = Constant.DEVICE_INTERVAL / 5 - 1;
                // Seeding mPositionInterval means confirming without turning the wheel keeps the
                // current interval.
                mPositionInterval = pos;
                new WheelDialog(this, data, pos, new WheelDialog.OnListener() {
                    @Override
                    public void onSelect(int position) {
                        log("onSelect " + position);
                        mPositionInterval = position;
                    }

                    @Override
                    public void onLeft() {
                        // Uses the position the wheel opened at, or the last one stored by onSelect.
                        int min = Integer.parseInt(data[mPositionInterval]);
                        // Nothing is saved or broadcast when the chosen value equals the current
                        // interval.
                        if (min != Constant.DEVICE_INTERVAL) {
                            Constant.DEVICE_INTERVAL = min;
                            tv_interval.setText(Constant.DEVICE_INTERVAL + getString(R.string.minute));
                            SpUtils.putInt(SetActivity.this, Constant.SP_DEVICE_INTERVAL, Constant.DEVICE_INTERVAL);

                            sendBro(Constant.DEVICE_UNIT, Constant.DEVICE_BUZZER, Constant.DEVICE_INTERVAL);
                        }
                    }

                    @Override
                    public void onRight() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

                break;

            case R.id.frame_language:
                Intent intent = new Intent(this, LanguageActivity.class);
                startActivity(intent);

                break;
            case R.id.frame_delete:
                new AlarmDialog(this, getString(R.string.delete), getString(R.string.sure_delete_device),
                        R.mipmap.ble_list_disconnected3,
                        getString(R.string.delete), getString(R.string.cancel),
                        new AlarmDialog.OnAlarmDialogListener() {
                            @Override
                            public void onLeft() {
                                // The unbind broadcast goes out before the DeviceBean and
                                // ProbeBean tables are cleared. MainActivity is then started fresh
                                // after this screen finishes.
                                sendBro(Constant.ACTION_UNBIND);
                                DBManage.getInstance().deleteTableData(DeviceBean.class);
                                DBManage.getInstance().deleteTableData(ProbeBean.class);
                                finish();
                                Intent intent = new Intent(SetActivity.this, MainActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onRight() {

                            }

                            @Override
                            public void onDismiss() {

                            }
                        });
                break;
            case R.id.frame_firm:
                log("升级..." + bean.getVersionCode());
                // The upgrade dialog opens only when the device's version, divided by 10 as in
                // onCreate, is below FIRMWARE_VERSION; otherwise the click does nothing.
                if ((bean.getVersionCode() / 10) < Constant.FIRMWARE_VERSION) {

                    String log = getString(R.string.new_version) + Constant.FIRMWARE_VERSION;
                    // Saved release notes replace the default "new version" text. They are split
                    // on ";" and each part goes on its own line, so "a;b" becomes "a\nb\n". An
                    // empty saved string keeps the default text.
                    String content = SpUtils.getString(this, Constant.FIRMWARE_TEXT, "");
                    if (!TextUtils.isEmpty(content)) {
                        String[] tips = content.split(";");
                        StringBuilder strBuilder = new StringBuilder();
                        if (tips != null && tips.length > 0) {
                            for (String str : tips) {
                                strBuilder.append(str);
                                strBuilder.append("\n");
                            }
                            log = strBuilder.toString();
                        }
                    }

                    new DfuDialog(this,
                            getString(R.string.firmware_upgrade), getString(R.string.note_about_5), log,
                            getString(R.string.ok), getString(R.string.cancel),
                            new DfuDialog.OnDfuDialogListener() {

                                @Override
                                public void onLeft() {
                                    // While connected, the screen closes with RESULT_OK so the
                                    // activity that started it gets the upgrade request; otherwise
                                    // it stays open and only shows a toast.
                                    if (Constant.IS_CONNECTED) {
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        toast(getString(R.string.device_disconnected));
                                    }
                                }

                                @Override
                                public void onRight() {
                                }

                                @Override
                                public void onDismiss() {
                                }
                            });
                }
                break;
            case R.id.iv_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Holds the wheel position shared between onClick and the WheelDialog callbacks, since the
     * anonymous listener cannot change a local variable.
     */
    int mPositionInterval;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ring and vibration are only stored globally and saved. Only the buzzer switch also
        // broadcasts, using ACTION_BUZZER rather than ACTION_UNIT.
        switch (buttonView.getId()) {
            case R.id.ring_switch:
                Constant.DEVICE_RING = isChecked;
                SpUtils.putBoolean(this, Constant.SP_DEVICE_RING, isChecked);
                break;
            case R.id.vibration_switch:
                Constant.DEVICE_VIBRATION = isChecked;
                SpUtils.putBoolean(this, Constant.SP_DEVICE_VIBRATION, isChecked);
                break;
            case R.id.buzzer_switch:
                Constant.DEVICE_BUZZER = isChecked;
                SpUtils.putBoolean(this, Constant.SP_DEVICE_BUZZER, isChecked);

                sendBroBuzzer(Constant.DEVICE_UNIT, Constant.DEVICE_BUZZER, Constant.DEVICE_INTERVAL);

                break;
        }
    }

    /**
     * Redraws the unit button, saves the choice and broadcasts it on ACTION_UNIT with the current
     * buzzer and interval values.
     */
    private void changeUnit(boolean b) {
        iv_unit.setImageDrawable(ContextCompat.getDrawable(this, b ? R.mipmap.unit_button_f : R.mipmap.unit_button_c));
        SpUtils.putBoolean(this, Constant.SP_DEVICE_UNIT, b);
        sendBro(b, Constant.DEVICE_BUZZER, Constant.DEVICE_INTERVAL);
    }

    private void log(String s) {
        L.i(getClass().getSimpleName(), s);
    }

    /**
     * Each change is sent with all three current settings, so a receiver gets the full state from
     * any single broadcast.
     */
    private void sendBro(boolean unit, boolean buzzer, int interval) {
        Intent intent = new Intent(Constant.ACTION_UNIT);
        intent.putExtra("unit", unit);
        intent.putExtra("buzzer", buzzer);
        intent.putExtra("interval", interval);
        sendBroadcast(intent);
    }

    /**
     * 广播蜂鸣器开关及当前单位、间隔
     */
    private void sendBroBuzzer(boolean unit, boolean buzzer, int interval) {
        Intent intent = new Intent(Constant.ACTION_BUZZER);
        intent.putExtra("unit", unit);
        intent.putExtra("buzzer", buzzer);
        intent.putExtra("interval", interval);// 分钟
        sendBroadcast(intent);
    }

    /**
     * Sends an intent with the action only and no extras; the delete confirmation uses it for
     * ACTION_UNBIND.
     */
    private void sendBro(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void toast(String s) {
        ToastUtil.toastShort(this, s);
    }

}
