/*
 * Lets the user pick a temperature alert, either one upper limit or, when the launching Intent has
 * "range" set to true, a lower and an upper limit, and returns it to the caller as a DegreeBean.
 * Both limits are kept in mSetMax and mSetMin as tenths of a degree in the unit chosen by
 * Constant.DEVICE_UNIT (true means Fahrenheit), while the screen shows whole degrees. The step
 * icons write new values into the edit fields, whose text watchers parse them back and refresh the
 * labels. Both the set button and the collect icon return a result only after addTemp accepts the
 * limits.
 */
package com.torsavik.thermometer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.dialog.CollectionDialog;
import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.utils.ToastUtil;
import com.rendatro.sdk.utils.Utils;
import com.rendatro.sdk.utils.log.L;
import com.rendatro.sdk.utils.window.ScreenUtils;
import com.rendatro.sdk.utils.window.SoftKeyBoardListener;

/**
 * Registers itself as the click listener for the toolbar icons, both buttons and the four step
 * icons, so onClick dispatches on view id.
 */
public class TempActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Read-only labels showing the current limits in whole degrees with the unit suffix; the edit
     * fields are the editable copies.
     */
    private TextView tv_high;
    private TextView tv_low;
    /**
     * Upper limit in tenths of a degree of the current unit, e.g. 680 is shown as 68°C; every step
     * icon changes it by 10.
     */
    int mSetMax;
    /**
     * Lower limit in the same tenths scale; initView gives it no default when mRange is false, so
     * it stays 0 there, yet it is still copied into the returned bean.
     */
    int mSetMin;
    private EditText edt_high;
    private EditText edt_lowest;
    /**
     * Selects the two-limit or the max-only layout, defaults and checks; it is set once in
     * onCreate.
     */
    boolean mRange;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp);
        setBarTouMing19To20(0, 0);
        Intent intent = getIntent();
        if (intent != null) {
            // Must be read before initView, which branches on mRange; a missing Intent or extra
            // leaves it false.
            mRange = intent.getBooleanExtra("range", false);
        }
        initView();
    }

    private void initView() {
        ImageView iv_left = findViewById(R.id.iv_left);
        ImageView iv_right = findViewById(R.id.iv_right);
        ImageView iv_h_icon = findViewById(R.id.iv_h_icon);
        TextView tv_title = findViewById(R.id.tv_title);
        Button btn_left = findViewById(R.id.btn_left);
        Button btn_right = findViewById(R.id.btn_right);
        iv_right.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.set_nav_collect));
        iv_left.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.back));
        btn_left.setText(getString(R.string.set));
        btn_right.setText(getString(R.string.cancel));
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        tv_title.setText(getString(R.string.set_temp));
        TextView tv = findViewById(R.id.tv);
        TextView tv_l = findViewById(R.id.tv_l);
        TextView tv_h = findViewById(R.id.tv_h);
        tv_high = findViewById(R.id.tv_high);
        tv_low = findViewById(R.id.tv_low);

        ImageView iv_h_less = findViewById(R.id.iv_h_less);
        ImageView iv_h_add = findViewById(R.id.iv_h_add);
        ImageView iv_l_less = findViewById(R.id.iv_l_less);
        ImageView iv_l_add = findViewById(R.id.iv_l_add);
        iv_h_less.setOnClickListener(this);
        iv_h_add.setOnClickListener(this);
        iv_l_less.setOnClickListener(this);
        iv_l_add.setOnClickListener(this);

        LinearLayout linear_high = findViewById(R.id.linear_high);
        LinearLayout linear_lowest = findViewById(R.id.linear_lowest);
        edt_high = findViewById(R.id.edt_high);
        edt_lowest = findViewById(R.id.edt_lowest);

        // While the soft keyboard is visible, the top margins of the high row and both edit fields
        // drop to 0 and 10 pixels; when it hides they return to 30dp and 20dp, so the two
        // callbacks must change the same three views.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                log("键盘显示 : " + height);
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) linear_high.getLayoutParams();
                layoutParams1.setMargins(0, 0, 0, 0);
                linear_high.setLayoutParams(layoutParams1);

                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) edt_high.getLayoutParams();
                layoutParams2.setMargins(0, 10, 0, 0);
                edt_high.setLayoutParams(layoutParams2);

                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) edt_lowest.getLayoutParams();
                layoutParams3.setMargins(0, 10, 0, 0);
                edt_lowest.setLayoutParams(layoutParams3);


            }

            @Override
            public void keyBoardHide(int height) {
                log("键盘隐藏 : " + height);
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) linear_high.getLayoutParams();
                // setMargins takes pixels, so the dp values are converted here, whereas the
                // keyboard-shown branch passes raw pixel values.
                layoutParams1.setMargins(0, ScreenUtils.dp2px(TempActivity.this, 30F), 0, 0);
                linear_high.setLayoutParams(layoutParams1);

                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) edt_high.getLayoutParams();
                int height1 = ScreenUtils.dp2px(TempActivity.this, 20F);
                layoutParams2.setMargins(0, height1, 0, 0);
                edt_high.setLayoutParams(layoutParams2);

                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) edt_lowest.getLayoutParams();
                layoutParams3.setMargins(0, height1, 0, 0);
                edt_lowest.setLayoutParams(layoutParams3);
            }

        });

        edt_high.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                log("edt_high onTextChanged...");
                // Runs on every edit, including the setText calls from onClick. Typing 75 gives
                // mSetMax 750 and the label 75°C or 75°F. An empty field leaves mSetMax at its
                // last value, and a typed value skips the step bounds until addTemp checks it.
                String high = edt_high.getText().toString().trim();
                if (!TextUtils.isEmpty(high)) {
                    mSetMax = Integer.parseInt(high) * 10;
                    if (Constant.DEVICE_UNIT)
                        tv_high.setText((mSetMax / 10) + "°F");
                    else
                        tv_high.setText((mSetMax / 10) + "°C");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edt_lowest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                log("edt_lowest onTextChanged...");
                // Same parsing for the lower limit: the text times ten becomes mSetMin, and an
                // empty field keeps the previous value.
                String low = edt_lowest.getText().toString().trim();
                if (!TextUtils.isEmpty(low)) {
                    mSetMin = Integer.parseInt(low) * 10;
                    if (Constant.DEVICE_UNIT)
                        tv_low.setText((mSetMin / 10) + "°F");
                    else
                        tv_low.setText((mSetMin / 10) + "°C");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The unit suffixes next to both edit fields follow the same flag that picks the bounds in
        // onClick and addTemp.
        if (Constant.DEVICE_UNIT) {
            tv_l.setText("°F");
            tv_h.setText("°F");
        } else {
            tv_l.setText("°C");
            tv_h.setText("°C");
        }
        // Range mode shows the lower-limit row and starts at 113~165°F or 45~74°C; max-only mode
        // hides that row and the header icon and starts at 155°F or 68°C.
        if (mRange) {
            tv.setText(getString(R.string.set_temp_prompt));
            linear_lowest.setVisibility(View.VISIBLE);
            edt_lowest.setVisibility(View.VISIBLE);
            tv_l.setVisibility(View.VISIBLE);

            if (Constant.DEVICE_UNIT) {
                mSetMax = 1650;
                mSetMin = 1130;
            } else {
                mSetMax = 740;
                mSetMin = 450;
            }
        } else {
            iv_h_icon.setVisibility(View.GONE);
            if (Constant.DEVICE_UNIT) {
                mSetMax = 1550;
            } else {
                mSetMax = 680;
            }
            tv.setText(getString(R.string.set_temp_prompt_max));
            linear_lowest.setVisibility(View.GONE);
            edt_lowest.setVisibility(View.GONE);
            tv_l.setVisibility(View.GONE);
        }

        // Shows the defaults chosen above on the labels; the edit fields are not filled here, so
        // their watchers have not run yet.
        if (Constant.DEVICE_UNIT) {
            tv_high.setText((mSetMax / 10) + "°F");
            tv_low.setText((mSetMin / 10) + "°F");
        } else {
            tv_low.setText((mSetMin / 10) + "°C");
            tv_high.setText((mSetMax / 10) + "°C");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Each step case checks the unit bound first, then, where needed, the other limit; when a
        // check fails it shows a toast and breaks out with the value unchanged.
        switch (v.getId()) {
            case R.id.iv_h_less:
                // Fahrenheit stops at 320 (32°F) and Celsius at 0; e.g. in Fahrenheit one step
                // from 330 goes to 320, and the next is refused.
                if (Constant.DEVICE_UNIT) {
                    if (mSetMax - 10 < 320) {
                        showMessage(getString(R.string.set_temp_32));
                        break;
                    }
                } else {
                    if (mSetMax - 10 < 0) {
                        showMessage(getString(R.string.set_temp_0));
                        break;
                    }
                }
                // In range mode the maximum must stay strictly above the minimum: with min 450 and
                // max 460, lowering the max is refused because 450 <= 450.
                if (mRange) {
                    if ((mSetMax - 10) <= mSetMin) {
                        showMessage(getString(R.string.max_than_min));
                        break;
                    }
                }
                mSetMax -= 10;
                log("mSetMax = " + mSetMax);
                // Writing the field fires its watcher, which parses the whole-degree text and
                // refreshes tv_high. The value is unchanged by that round trip because steps keep
                // it a multiple of 10.
                edt_high.setText(String.valueOf(mSetMax / 10));
                break;
            case R.id.iv_h_add:

                if (Constant.DEVICE_UNIT) {
                    // Upper bounds are 5720 in Fahrenheit tenths and 3000 in Celsius tenths;
                    // raising the maximum needs no check against mSetMin.
                    if (mSetMax + 10 > 5720) {
                        showMessage(getString(R.string.set_temp_572));
                        break;
                    }
                } else {
                    if (mSetMax + 10 > 3000) {
                        showMessage(getString(R.string.set_temp_999));
                        break;
                    }
                }

                mSetMax += 10;
                log("mSetMax = " + mSetMax);
                edt_high.setText(String.valueOf(mSetMax / 10));
                break;

            case R.id.iv_l_less:
                if (Constant.DEVICE_UNIT) {
                    if (mSetMin - 10 < 320) {
                        showMessage(getString(R.string.set_temp_32));
                        break;
                    }
                } else {
                    if (mSetMin - 10 < 0) {
                        showMessage(getString(R.string.set_temp_0));
                        break;
                    }
                }
                // Lowering the minimum cannot cross the maximum, so only the unit floor is
                // checked.
                mSetMin -= 10;
                log("mSetMin" + mSetMin);
                edt_lowest.setText(String.valueOf(mSetMin / 10));
                break;
            case R.id.iv_l_add:
                if (Constant.DEVICE_UNIT) {
                    if (mSetMin + 10 > 5720) {
                        showMessage(getString(R.string.set_temp_572));
                        break;
                    }
                } else {
                    if (mSetMin + 10 > 3000) {
                        showMessage(getString(R.string.set_temp_999));
                        break;
                    }
                }

                // Raising the minimum to meet or pass the maximum is refused, e.g. min 730 with
                // max 740.
                if ((mSetMin + 10) >= mSetMax) {
                    showMessage(getString(R.string.max_than_min));
                    break;
                }
                mSetMin += 10;
                edt_lowest.setText(String.valueOf(mSetMin / 10));
                break;
            case R.id.btn_left:
                // Returns the bean unsaved, with an empty name and marked as default. In
                // Fahrenheit both limits pass through Utils.getIntFtoC45 before storing, while
                // Celsius tenths are stored as they are.
                if (addTemp()) {
                    DegreeBean bean = new DegreeBean();
                    bean.setId(System.currentTimeMillis());
                    bean.setDefault(true);
                    bean.setDegreeName("");
                    bean.setTempOrTimer(true);
                    bean.setIcon(9);
                    bean.setRange(mRange);
                    if (Constant.DEVICE_UNIT) {
                        bean.setMaxTemp(Utils.getIntFtoC45(mSetMax));
                        bean.setMinTemp(Utils.getIntFtoC45(mSetMin));
                    } else {
                        bean.setMaxTemp(mSetMax);
                        bean.setMinTemp(mSetMin);
                    }
                    // The caller reads "data" and "save" from this result; setResult has to come
                    // before finish so the result is delivered.
                    Intent intent = new Intent();
                    intent.putExtra("data", bean);
                    intent.putExtra("save", false);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.btn_right:
                finish();
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_right:
                // Validates first, then builds the summary shown in the dialog, e.g. "45~74°C" in
                // range mode or "68°C" otherwise.
                if (addTemp()) {
                    String title = getString(R.string.collection);
                    String content = getString(mRange ? R.string.temperature_range : R.string.temperature);
                    String temp;
                    if (mRange) {
                        if (Constant.DEVICE_UNIT)
                            temp = (mSetMin / 10) + "~" + (mSetMax / 10) + "°F";
                        else
                            temp = (mSetMin / 10) + "~" + (mSetMax / 10) + "°C";
                    } else {
                        if (Constant.DEVICE_UNIT)
                            temp = (mSetMax / 10) + "°F";
                        else
                            temp = (mSetMax / 10) + "°C";
                    }

                    new CollectionDialog(this, title, content, temp, getString(R.string.ok), getString(R.string.cancel),
                            new CollectionDialog.OnAlarmDialogListener() {
                                @Override
                                public void onLeft(String data) {
                                    // An empty name only shows a toast and sets no result. A
                                    // non-empty name returns the same bean as the set button, but
                                    // named, not default and with "save" true.
                                    if (TextUtils.isEmpty(data)) {
                                        toast(getString(R.string.name_not_null));
                                    } else {
                                        DegreeBean bean = new DegreeBean();
                                        bean.setId(System.currentTimeMillis());
                                        bean.setDefault(false);
                                        bean.setDegreeName(data);
                                        bean.setTempOrTimer(true);
                                        bean.setIcon(9);
                                        bean.setRange(mRange);
                                        if (Constant.DEVICE_UNIT) {
                                            bean.setMaxTemp(Utils.getIntFtoC45(mSetMax));
                                            bean.setMinTemp(Utils.getIntFtoC45(mSetMin));
                                        } else {
                                            bean.setMaxTemp(mSetMax);
                                            bean.setMinTemp(mSetMin);
                                        }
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
                }
                break;
        }
    }

    /**
     * Rechecks the whole state before any result, since typed values bypass the step checks: the
     * maximum must lie within the unit bounds, and in range mode the minimum must too and must be
     * strictly below the maximum. It shows the first failed rule and returns false; e.g. a Celsius
     * maximum of 3010 fails the first test.
     */
    private boolean addTemp() {
        if (Constant.DEVICE_UNIT) {
            if (mSetMax > 5720) {
                showMessage(getString(R.string.set_temp_572));
                return false;
            }
        } else {
            if (mSetMax > 3000) {
                showMessage(getString(R.string.set_temp_999));
                return false;
            }
        }
        if (Constant.DEVICE_UNIT) {
            if (mSetMax < 320) {
                showMessage(getString(R.string.set_temp_32));
                return false;
            }
        } else {
            if (mSetMax < 0) {
                showMessage(getString(R.string.set_temp_0));
                return false;
            }
        }
        if (mRange) {

            if (Constant.DEVICE_UNIT) {
                if (mSetMin > 5720) {
                    showMessage(getString(R.string.set_temp_572));
                    return false;
                }
            } else {
                if (mSetMin > 3000) {
                    showMessage(getString(R.string.set_temp_999));
                    return false;
                }
            }
            if (Constant.DEVICE_UNIT) {
                if (mSetMin < 320) {
                    showMessage(getString(R.string.set_temp_32));
                    return false;
                }
            } else {
                if (mSetMin < 0) {
                    showMessage(getString(R.string.set_temp_0));
                    return false;
                }
            }
            if (mSetMin >= mSetMax) {
                showMessage(getString(R.string.max_than_min));
                return false;
            }
        }
        return true;
    }

    private void log(String msg) {
        L.i(this.getClass().getSimpleName(), msg);
    }

    /**
     * showMessage and toast both show a short toast through ToastUtil.
     */
    private void showMessage(String msg) {
        ToastUtil.toastShort(this, msg);
    }

    private void toast(String msg) {
        ToastUtil.toastShort(this, msg);
    }
}
