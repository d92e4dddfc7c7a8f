/*
 * Base activity that applies the saved language before the activity's context is built and clears
 * this app's notifications each time an activity starts.
 */
package com.torsavik.thermometer.base;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.base.BaseActivity;
import com.rendatro.sdk.utils.LanguageUtil;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;

public class MyBaseActivity extends BaseActivity {
    public NotificationManager manager;
    boolean isNeedPermissions;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        manager.cancelAll();
    }

    /**
     * Hook for subclasses; App calls it with true on HomeActivity when the app returns to the
     * foreground.
     */
    public void onChangeShow(boolean isShade) {

    }

    /**
     * Reads the language index saved under Constant.LANGUAGE_INDEX, defaulting to 0, and keeps it
     * in Constant.LANGUAGE_POSITION. It then wraps the base context with that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Constant.LANGUAGE_POSITION = SpUtils.getInt(newBase, Constant.LANGUAGE_INDEX, 0);
        String language = Constant.language[Constant.LANGUAGE_POSITION];
        super.attachBaseContext(LanguageUtil.switchLanguage(newBase, language, ""));
    }
}
