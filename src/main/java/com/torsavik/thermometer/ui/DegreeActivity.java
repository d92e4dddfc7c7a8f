/*
 * Lets the user choose a temperature or timer preset for a probe and hands the choice back to the
 * caller. Presets are DegreeBean records loaded through DBManage and shown in a three-column grid.
 * If the store is empty, nine defaults are created first. Tapping one of the first nine opens
 * PreferenceActivity. Tapping a later, custom entry returns it at once. The bottom buttons open
 * TimerActivity or TempActivity. Each result with RESULT_OK ends the activity, returning the
 * chosen bean under "data" and the probe id under "id". An edit mode lets the user select custom
 * entries and delete them, after which the whole stored table is rewritten from the list.
 */
package com.torsavik.thermometer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.adapter.DegreeAdapter;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.bean.DegreeBean;
import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.utils.ToastUtil;
import com.rendatro.sdk.utils.log.L;

import java.util.ArrayList;
import java.util.List;

public class DegreeActivity extends MyBaseActivity implements View.OnClickListener {


    /**
     * Holds the same list instance as mList, so any change to mList shows only after one of the
     * adapter's notify calls.
     */
    private DegreeAdapter degreeAdapter;
    /**
     * When true, taps toggle the selection of custom entries instead of choosing a preset. It is
     * flipped by iv_right and cleared by btn_right_red.
     */
    private boolean isEdit;
    private LinearLayout bottom_btn_two;
    private LinearLayout bottom_red;
    private Button btn_set_time;
    private Button btn_left, btn_right;


    /**
     * Tell apart the three child screens in onActivityResult.
     */
    private static final int requestCodeDefault = 11;
    private static final int requestCodeAddTemp = 12;
    private static final int requestCodeAddTimer = 13;

    /**
     * Click handling treats positions 0 to 8 as defaults and positions 9 and above as custom
     * entries.
     */
    List<DegreeBean> mList;
    /**
     * Makes sure the stored records are loaded only once. Without it, every return to the
     * foreground would append the stored list again.
     */
    private boolean isInit;

    int mProbeId; //探针编号，随结果一起返回

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_degree);
        setBarTouMing19To20(0, 0);

        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, the id is 0; it is echoed back in every result intent.
            mProbeId = intent.getIntExtra("id", 0);
        }
        initView();
    }

    private void initView() {
        ImageView iv_left = findViewById(R.id.iv_left);
        ImageView iv_right = findViewById(R.id.iv_right);
        TextView tv_title = findViewById(R.id.tv_title);


        bottom_btn_two = findViewById(R.id.bottom_btn_two);
        bottom_red = findViewById(R.id.bottom_red);
        btn_set_time = findViewById(R.id.btn_set_time);

        btn_left = findViewById(R.id.btn_left);
        btn_right = findViewById(R.id.btn_right);

        Button btn_left_red = findViewById(R.id.btn_left_red);
        Button btn_right_red = findViewById(R.id.btn_right_red);


        RecyclerView recycler_list = findViewById(R.id.recycler_list);
        // Three columns, so the nine defaults fill three rows.
        recycler_list.setLayoutManager(new GridLayoutManager(this, 3));

        mList = new ArrayList<>();

        degreeAdapter = new DegreeAdapter(this, mList);
        recycler_list.setAdapter(degreeAdapter);

        iv_left.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.back));
        iv_right.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.recipe_nav_delete));

        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        btn_left_red.setOnClickListener(this);
        btn_right_red.setOnClickListener(this);

        btn_set_time.setOnClickListener(this);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);


        tv_title.setText(getString(R.string.select_recipe));


        degreeAdapter.setOnItemClickListener(new DegreeAdapter.OnItemClickListener() {
            @Override
            public void onClick(View v, int pos) {
                // In edit mode only custom entries (positions above 8) can be selected, so
                // defaults cannot be marked for deletion. Only the tapped cell is redrawn.
                if (isEdit) {
                    if (pos > 8) {
                        DegreeBean bean = mList.get(pos);
                        bean.setSelect(!bean.isSelect());
                        degreeAdapter.notifyItemChanged(pos);
                    }
                } else {
                    if (pos < 9) {
                        // Passes the position along so the result can name which list entry to
                        // update.
                        Intent intent = new Intent(DegreeActivity.this, PreferenceActivity.class);
                        intent.putExtra("data", mList.get(pos));
                        intent.putExtra("pos", pos);
                        startActivityForResult(intent, requestCodeDefault);
                    } else {
                        //自定义集合
                        DegreeBean bean = mList.get(pos);
                        // A custom entry is returned as is, with no further screen.
                        Intent intent = new Intent();
                        intent.putExtra("data", bean);
                        intent.putExtra("id", mProbeId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        // isEdit starts false, so the normal buttons are shown first.
        showEdit(isEdit);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isInit) {
            isInit = true;
            // Loads all stored presets in the order findAll returns them.
            mList.addAll(DBManage.getInstance().findAll(DegreeBean.class));
            if (mList.isEmpty()) {
                // An empty store gets nine defaults, with ids 0 to 8 and icon equal to id. They
                // are saved at once so the next launch finds them.
                for (int i = 0; i < 9; i++) {
                    //初始化系统默认温度
                    mList.add(getDefaultDegree(i, i));
                }
                DBManage.getInstance().saveArray((List) mList);
            }
            degreeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_right:
                // Edit mode can be turned on only when there is at least one custom entry (more
                // than 9 items), and it can always be turned off. With exactly 9 items, a tap
                // while not editing does nothing.
                if (isEdit || mList.size() > 9) {
                    isEdit = !isEdit;
                    degreeAdapter.setEdit(isEdit);
                    showEdit(isEdit);
                }
                break;
            case R.id.btn_set_time:
                //添加计时器
                Intent intent = new Intent(this, TimerActivity.class);
                startActivityForResult(intent, requestCodeAddTimer);
                break;
            case R.id.btn_left:
                Intent left_intent = new Intent(this, TempActivity.class);
                left_intent.putExtra("range", true);
                startActivityForResult(left_intent, requestCodeAddTemp);
                break;
            case R.id.btn_right:
                Intent right_intent = new Intent(this, TempActivity.class);
                right_intent.putExtra("range", false);
                startActivityForResult(right_intent, requestCodeAddTemp);
                break;
            case R.id.btn_left_red:
                // Collects the ids first so that removal happens in a separate pass. Each inner
                // loop stops right after its remove, so the list is never changed while that loop
                // keeps going over it.
                List<Long> selectList = new ArrayList<>();
                for (DegreeBean bean : mList) {
                    if (bean.isSelect()) {
                        selectList.add(bean.getId());
                    }
                }
                for (Long l : selectList) {
                    for (DegreeBean b : mList) {
                        // Removes only the first bean with a matching id.
                        if (b.getId() == l) {
                            mList.remove(b);
                            break;
                        }
                    }
                }
                //数据库删除
                DBManage.getInstance().deleteTableData(DegreeBean.class);
                // The table was emptied on the line before, and the remaining list, defaults
                // included, is written back so the store matches the screen. Edit mode stays on
                // after deleting.
                DBManage.getInstance().saveArray((List) mList);
                degreeAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_right_red:
                isEdit = false;
                degreeAdapter.setEdit(isEdit);
                showEdit(isEdit);
                break;
        }
    }

    /**
     * Edit mode swaps the timer button and the two add buttons for the red bar holding delete and
     * cancel.
     */
    private void showEdit(boolean b) {
        if (b) {
            btn_set_time.setVisibility(View.GONE);
            bottom_red.setVisibility(View.VISIBLE);
            bottom_btn_two.setVisibility(View.GONE);
        } else {
            btn_set_time.setVisibility(View.VISIBLE);
            bottom_red.setVisibility(View.GONE);
            bottom_btn_two.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 得到默认温度等级
     */
    private DegreeBean getDefaultDegree(int id, int icon) {
        // Builds an unedited default preset: level 0, the default flag set and temperature mode
        // chosen. onStart passes the same value for id and icon.
        DegreeBean degreeBean = new DegreeBean();
        degreeBean.setId(id);
        degreeBean.setDefault(true);
        degreeBean.setIcon(icon);
        degreeBean.setLevel(0);
        degreeBean.setTempOrTimer(true);
        return degreeBean;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen leaves this screen open and the list unchanged.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case requestCodeDefault:
                //默认温度
                if (data != null) {
                    // If "pos" is missing, it reads as 0, the first default.
                    int pos = data.getIntExtra("pos", 0);
                    DegreeBean set = (DegreeBean) data.getSerializableExtra("data");
                    log("Default " + set.toString());
                    //替换原有数据
                    DegreeBean bean = mList.get(pos);
                    // Only the level and maximum temperature are copied onto the list's bean, so
                    // its id and icon stay as they were. This branch does not save the change
                    // through DBManage.
                    bean.setLevel(set.getLevel());
                    bean.setMaxTemp(set.getMaxTemp());

                    // The updated list bean, not the returned copy, goes back to the caller
                    // together with the probe id.
                    Intent intent = new Intent();
                    intent.putExtra("data", bean);
                    intent.putExtra("id", mProbeId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case requestCodeAddTemp:
                //添加温度
                if (data != null) {
                    DegreeBean bean = (DegreeBean) data.getSerializableExtra("data");
                    // The bean is stored only if the child set "save" to true; otherwise it is
                    // returned without being kept in the list.
                    boolean save = data.getBooleanExtra("save", false);
                    log("add " + bean.toString());
                    //数据库保存
                    if (save) {
                        DBManage.getInstance().save(bean);
                    }
                    int pos = data.getIntExtra("pos", 0);

                    Intent intent = new Intent();
                    intent.putExtra("data", bean);
                    intent.putExtra("id", mProbeId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case requestCodeAddTimer:
                if (data != null) {
                    // Same flow as the temperature path: optionally save, then return the bean
                    // with the probe id.
                    DegreeBean bean = (DegreeBean) data.getSerializableExtra("data");
                    log(" requestCodeAddTimer ... 13");
                    boolean save = data.getBooleanExtra("save", false);
                    log(save + "  timer " + bean.toString());
                    //数据库保存
                    if (save) {
                        DBManage.getInstance().save(bean);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("data", bean);
                    intent.putExtra("id", mProbeId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Logs tagged with this class's simple name.
     */
    private void log(String s) {
        L.i(getClass().getSimpleName(), s);
    }

    private void toast(String msg) {
        ToastUtil.toastShort(this, msg);
    }
}
