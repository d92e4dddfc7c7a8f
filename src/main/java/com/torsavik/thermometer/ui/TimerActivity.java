/*
 * Lets the user choose an hours-and-minutes duration on two wheels and returns it to the calling
 * activity as seconds in a DegreeBean marked as a timer. onCreate builds the zero-padded label
 * arrays before initView, which needs them to set up the wheels. Each wheel callback updates mHour
 * or mMin and the tv_time preview. The set button returns the bean unsaved, while the collect icon
 * asks for a name through CollectionDialog and returns it with "save" true; both ignore 00:00.
 */
package com.torsavik.thermometer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.dialog.CollectionDialog;
import com.torsavik.thermometer.view.WheelView;
import com.rendatro.sdk.utils.ToastUtil;
import com.rendatro.sdk.utils.Utils;
import com.rendatro.sdk.utils.log.L;

public class TimerActivity extends MyBaseActivity implements View.OnClickListener {
    String mHour;
    String mMin;
    String[] hourList;
    String[] minList;
    private TextView tv_time;
    DegreeBean degreeBean;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);
        setBarTouMing19To20(0, 0);
        // Builds 25 hour labels "00" to "24" and 60 minute labels "00" to "59", so the wheels and
        // the preview stay two digits wide.
        hourList = new String[25];
        minList = new String[60];
        for (int j = 0; j <= 24; j++) {
            if (j < 10) {
                hourList[j] = 0 + "" + j;
            } else {
                hourList[j] = j + "";
            }
        }
        for (int j = 0; j < 60; j++) {
            if (j < 10) {
                minList[j] = 0 + "" + j;
            } else {
                minList[j] = j + "";
            }
        }
        initView();
    }

    private void initView() {
        ImageView iv_left = findViewById(R.id.iv_left);
        ImageView iv_right = findViewById(R.id.iv_right);
        TextView tv_title = findViewById(R.id.tv_title);
        Button btn_left = findViewById(R.id.btn_left);
        Button btn_right = findViewById(R.id.btn_right);
        iv_left.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.back));
        iv_right.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.set_nav_collect));
        btn_left.setText(getString(R.string.set));
        btn_right.setText(getString(R.string.cancel));
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        tv_title.setText(getString(R.string.set_time));
        tv_time = findViewById(R.id.tv_time);
        WheelView wheel_h = findViewById(R.id.wheel_h);
        WheelView wheel_m = findViewById(R.id.wheel_m);

        // Both wheels start at index 0, so the preview first reads 00:00.
        mHour = hourList[0];
        initWheelView(wheel_h, hourList, mHour);
        wheel_h.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int index) {
                // The selected index maps straight into the label array, so mHour stays a
                // zero-padded string that onClick later parses back into a number.
                mHour = hourList[index];
                log("设置的分钟为：" + mHour);
                tv_time.setText(mHour + ":" + mMin);
            }
        });

        mMin = minList[0];
        initWheelView(wheel_m, minList, mMin);
        wheel_m.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int index) {
                mMin = minList[index];
                log("设置的秒钟为：" + mMin);
                tv_time.setText(mHour + ":" + mMin);
            }
        });
        tv_time.setText(mHour + ":" + mMin);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left: {
                // A zero duration exits silently, with no toast and no result. Otherwise timer
                // holds the total seconds, e.g. 01:30 gives 3600 + 1800 = 5400, and the largest
                // choice, 24:59, gives 89940.
                int h = Integer.parseInt(mHour);
                int m = Integer.parseInt(mMin);
                if (h == 0 && m == 0) {
                    break;
                }
                DegreeBean bean = new DegreeBean();
                bean.setId(System.currentTimeMillis());
                bean.setDefault(true);
                bean.setIcon(9);
                bean.setDegreeName("");
                bean.setTempOrTimer(false);
                bean.setTimer(h * 3600 + m * 60);
                Intent intent = new Intent();
                intent.putExtra("data", bean);
                intent.putExtra("save", false);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.btn_right:
                finish();
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_right: {
                String title = getString(R.string.collection);
                String content = getString(R.string.timer);
                // h and m are captured when the icon is tapped, so the saved duration is the one
                // shown in the dialog text.
                int h = Integer.parseInt(mHour);
                int m = Integer.parseInt(mMin);
                if (h == 0 && m == 0) {
                    break;
                }
                new CollectionDialog(this, title, content, mHour + ":" + mMin, getString(R.string.ok), getString(R.string.cancel),
                        new CollectionDialog.OnAlarmDialogListener() {
                            @Override
                            public void onLeft(String data) {
                                // An empty name only shows a toast; otherwise the bean matches the
                                // set button's but is named, not default, and sent with "save"
                                // true.
                                if (TextUtils.isEmpty(data)) {
                                    toast(getString(R.string.name_not_null));
                                } else {
                                    DegreeBean bean = new DegreeBean();
                                    bean.setId(System.currentTimeMillis());
                                    bean.setDefault(false);
                                    bean.setDegreeName(data);
                                    bean.setTempOrTimer(false);
                                    bean.setIcon(9);
                                    bean.setTimer(h * 3600 + m * 60);
                                    Intent intent = new Intent();
                                    intent.putExtra("data", bean);
                                    intent.putExtra("save", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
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
            }
        }
    }

    /**
     * The starting index is parsed from the label itself, which works because each label's number
     * equals its index, e.g. "07" is item 7. The remaining calls style the wheel: two text colors,
     * five visible rows, wider line spacing and a gray divider whose thickness comes from
     * Utils.toPx.
     */
    private void initWheelView(WheelView wheelView, String[] data, String position) {
        wheelView.setItems(data, Integer.parseInt(position));
        wheelView.setTextColor(ContextCompat.getColor(this, R.color.text_gray), ContextCompat.getColor(this, R.color.black));
        wheelView.setTextSize(35F);
        wheelView.setVisibleItemCount(5);
        wheelView.setLineSpaceMultiplier(2F);
        WheelView.DividerConfig config = new WheelView.DividerConfig();
        config.setRatio(0.1F);
        config.setColor(ContextCompat.getColor(this, R.color.text_gray));
        config.setAlpha(100);
        config.setThick(Utils.toPx(this, 1F));
        wheelView.setDividerConfig(config);
    }

    private void log(String msg) {
        L.i(this.getClass().getSimpleName(), msg);
    }

    private void toast(String msg) {
        ToastUtil.toastShort(this, msg);
    }
}
