/*
 * Lets the user pick a doneness level for one food and returns it to the caller. The caller passes
 * a DegreeBean under "data" and a position under "pos". The bean's icon picks the food, and with
 * it the temperature array that fills the list; its level is the index of the row selected at
 * start. Row clicks keep one row selected. The set button writes the chosen row's index and
 * temperature back into the bean and returns it with the same position as RESULT_OK, while cancel
 * and back just finish.
 */
package com.torsavik.thermometer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.adapter.LevelAdapter;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.bean.PreferenceBean;
import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.utils.Utils;
import com.rendatro.sdk.utils.log.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：设置食物程度界面
 */
public class PreferenceActivity extends MyBaseActivity implements View.OnClickListener {

    //牛肉       1，2，3，4，5，6a
    private int[] beef_i = {1250, 1350, 1450, 1600, 1700, 1800};
    //羊肉       2，3a，4a，4b，5
    private int[] lamb_i = {1350, 1450, 1500, 1650, 1700};
    //小牛肉     1，2，3a，4a，6b
    private int[] veal_i = {1250, 1350, 1450, 1600, 1700};
    //鹿肉       2，3，4a，5
    private int[] venison_i = {1350, 1450, 1600, 1700};
    //猪肉       3a，3b，4b，5
    private int[] pork_i = {1500, 1550, 1650, 1750};
    //汉堡包     4a，4b，
    private int[] hamburger_i = {1600, 1650};
    //鸡肉       4a，4b
    private int[] chicken_i = {1650, 1700};
    //火鸡       5，
    private int[] turkey_i = {1750, 1810};
    //鱼肉       2，3，4，5
    private int[] fish_i = {1250, 1350, 1450,};

    /**
     * Rows for the chosen food. Each row's icon equals its index in this list, and the set button
     * stores that index as the bean's level.
     */
    List<PreferenceBean> mList;

    private LevelAdapter levelAdapter;
    /**
     * Position received under "pos" and returned unchanged, so the caller knows which entry was
     * edited.
     */
    int mPosition;
    private int mDegree;
    /**
     * initView and initData read this without a null check, so the activity must be started with a
     * DegreeBean under "data".
     */
    DegreeBean degreeBean;
    /**
     * Makes onStart build and select the list once, not on every return to the activity.
     */
    private boolean isInit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        setBarTouMing19To20(0, 0);
        Intent intent = getIntent();
        if (intent != null) {
            degreeBean = (DegreeBean) intent.getSerializableExtra("data");
            mPosition = intent.getIntExtra("pos", 0);
        }
        initView();
    }

    private void initView() {

        ImageView iv_left = findViewById(R.id.iv_left);
        ImageView iv_right = findViewById(R.id.iv_right);
        TextView tv_title = findViewById(R.id.tv_title);
        Button btn_left = findViewById(R.id.btn_left);
        Button btn_right = findViewById(R.id.btn_right);

        RecyclerView recycler_list = findViewById(R.id.recycler_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recycler_list.setLayoutManager(manager);
        mList = new ArrayList<>();
        levelAdapter = new LevelAdapter(this, mList);
        recycler_list.setAdapter(levelAdapter);

        iv_left.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.back));
        btn_left.setText(getString(R.string.set));
        btn_right.setText(getString(R.string.cancel));
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        // FOOD_NAME_ARRAY is indexed by the same icon value that initData switches on.
        tv_title.setText(getString(Constant.FOOD_NAME_ARRAY[degreeBean.getIcon()]));

        levelAdapter.setOnItemClickListener(new LevelAdapter.OnItemClickListener() {
            @Override
            public void onClick(View v, int pos) {
                // Clearing every row before marking the clicked one keeps the selection single.
                for (PreferenceBean bean : mList) {
                    bean.setSelect(false);
                }
                mList.get(pos).setSelect(true);
                levelAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (!isInit) {
            isInit = true;
            if (mList.isEmpty()) {
                initData();
            }
            levelAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // The selected row is found by a linear scan. initData marks a row at start, and
                // clicks only move the mark.
                PreferenceBean bean = null;
                for (PreferenceBean b : mList) {
                    if (b.isSelect()) {
                        bean = b;
                        break;
                    }
                }
                // The level stored is the row's icon, which is its list index, matching how
                // initData reads it back with mList.get(getLevel()). The temperature stored is the
                // converted value from getDegree.
                degreeBean.setLevel(bean.getIcon());
                degreeBean.setMaxTemp(bean.getTemp());
                Intent intent = new Intent();
                intent.putExtra("data", degreeBean);
                intent.putExtra("pos", mPosition);
                setResult(RESULT_OK, intent);
                finish();  // 结束当前保存
                break;
            case R.id.btn_right:
                finish();
                break;
            case R.id.iv_left:
                finish();
                break;
        }
    }

    private void initData() {
        log(degreeBean.toString());

        // The food index selects the array. The second argument to getDegree adds an offset to i,
        // while icon stays i; pork rows, for example, get levels 2 to 5 for i from 0 to 3. An icon
        // outside 0 to 8 leaves the list empty.
        switch (degreeBean.getIcon()) {
            case 0: //牛肉       1，2，3，4，5，6a
                for (int i = 0; i < beef_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i, i, beef_i[i]));
                }
                break;
            case 1:    //小牛肉     1，2，3a，4a，6b
                for (int i = 0; i < veal_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i, i, veal_i[i]));
                }
                break;
            case 2:      //羊肉       2，3a，4a，4b，5
                for (int i = 0; i < lamb_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i, i, lamb_i[i]));
                }
                break;
            case 3:    //鹿肉       2，3，4a，5
                for (int i = 0; i < venison_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i + 1, i, venison_i[i]));
                }
                break;
            case 4:      //猪肉       3a，3b，4b，5
                for (int i = 0; i < pork_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i + 2, i, pork_i[i]));
                }
                break;
            case 5:     //汉堡包     4a，4b，
                for (int i = 0; i < hamburger_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i + 3, i, hamburger_i[i]));
                }
                break;
            case 6:     //鸡肉       4a，4b
                for (int i = 0; i < chicken_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i + 3, i, chicken_i[i]));
                }
                break;
            case 7:     //火鸡       5，
                for (int i = 0; i < turkey_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i + 4, i, turkey_i[i]));
                }
                break;
            case 8:     //鱼肉       2，3，4，5
                for (int i = 0; i < fish_i.length; i++) {
                    mList.add(getDegree(degreeBean.getIcon(), i + 2, i, fish_i[i]));
                }
                break;
        }

        // The stored level is used as a list index, so it must be below the length of the chosen
        // array.
        mList.get(degreeBean.getLevel()).setSelect(true);
    }

    /**
     * Each temperature passes through Utils.getIntFtoC45 once here, so the rows and the returned
     * maxTemp hold the converted value, not the raw array entry.
     */
    private PreferenceBean getDegree(int id, int lev, int icon, int temp) {
        PreferenceBean bean = new PreferenceBean();
        bean.setDegreeId(id);
        bean.setLevel(lev);
        bean.setIcon(icon);
        bean.setTemp(Utils.getIntFtoC45(temp));
        return bean;
    }

    private void log(String str) {
        L.i(getClass().getSimpleName(), str);
    }
}
