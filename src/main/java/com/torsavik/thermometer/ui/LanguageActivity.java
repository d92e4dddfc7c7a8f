/*
 * Shows a single-choice list of language names and applies the chosen one. Picks stay in mPosition
 * until the confirm icon is tapped. Confirming writes the index and language code to preferences,
 * updates Constant.LANGUAGE_POSITION and switches the locale through LanguageUtil. It then closes
 * every activity and starts HomeActivity, passing whether the language actually changed.
 */
package com.torsavik.thermometer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.adapter.LanguageAdapter;
import com.torsavik.thermometer.app.App;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.bean.LanguageBean;
import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.utils.LanguageUtil;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.rendatro.sdk.utils.log.L;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * 语言切换界面
     */
    private LanguageAdapter languageAdapter;
    /**
     * Shared with the adapter; rebuilt only on the first onStart.
     */
    List<LanguageBean> mList;
    private boolean isInit;
    /**
     * The pending choice, an index into Constant.language and LANGUAGE_ARRAY; it takes effect only
     * in saveLanguage.
     */
    int mPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setBarTouMing19To20(0, 0);
        initView();
    }

    private void initView() {
        ImageView iv_left = findViewById(R.id.iv_left);
        ImageView iv_right = findViewById(R.id.iv_right);
        TextView tv_title = findViewById(R.id.tv_title);
        RecyclerView recycler_list = findViewById(R.id.recycler_list);
        recycler_list.setLayoutManager(new LinearLayoutManager(this));

        mList = new ArrayList<>();

        languageAdapter = new LanguageAdapter(this, mList);
        recycler_list.setAdapter(languageAdapter);

        iv_left.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.back));
        iv_right.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.yes_normal));

        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);

        tv_title.setText(getString(R.string.language));

        languageAdapter.setOnItemClickListener(new LanguageAdapter.OnItemClickListener() {
            @Override
            public void onClick(View v, int pos) {
                // Clearing every flag before setting the tapped one keeps exactly one row
                // selected.
                for (LanguageBean bean : mList) {
                    bean.setSelect(false);
                }
                mList.get(pos).setSelect(true);
                mPosition = pos;
                languageAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isInit) {
            isInit = true;
            // Starts from the saved global index, so confirming without a tap keeps the current
            // language and reports no change.
            mPosition = Constant.LANGUAGE_POSITION;
            if (mList.isEmpty()) {
                initData();
            }
            languageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_right:
                saveLanguage();
                break;
        }
    }

    private void initData() {
        // Lists only the first three names (Auto, English, Deutsch), which are indexes 0 to 2.
        for (int i = 0; i < 3; i++) {
            mList.add(new LanguageBean(Constant.LANGUAGE_ARRAY[i], false));
        }
        // LANGUAGE_POSITION must be below 3 here, otherwise get throws IndexOutOfBoundsException.
        mList.get(Constant.LANGUAGE_POSITION).setSelect(true);
    }

    private void saveLanguage() {
        // Stores both the index and its code; for example, position 2 stores 2 and "de".
        SpUtils.putInt(this, Constant.LANGUAGE_INDEX, mPosition);
        SpUtils.putString(this, Constant.LANGUAGE_CONFIG, Constant.language[mPosition]);
        // Worked out before the global is overwritten, otherwise it would always be false.
        boolean change = mPosition != Constant.LANGUAGE_POSITION;
        Constant.LANGUAGE_POSITION = mPosition;
        log("Constant.LANGUAGE_POSITION  = " + Constant.language[Constant.LANGUAGE_POSITION]);
        LanguageUtil.switchLanguage(this, Constant.language[Constant.LANGUAGE_POSITION], "");
        //等待跳转
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("Language", change);
        // Activities built with the old language are closed before HomeActivity starts in the new
        // one.
        App.APP.getAppManager().finishAllActivity();
        startActivity(intent);
    }

    private void log(String str) {
        L.i(getClass().getSimpleName(), str);
    }

}
