/*
 * Shows a splash screen that fades in over two seconds in full-screen mode and then opens the next
 * screen. When the fade ends, the saved bound-device value is read from shared preferences into
 * Constant.bindMac. A non-empty value leads to HomeActivity and an empty one to MainActivity. The
 * splash activity finishes itself after either start, so Back does not return to it.
 */
package com.torsavik.thermometer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.base.MyBaseActivity;
import com.torsavik.thermometer.entity.Constant;
import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.rendatro.sdk.utils.log.L;

public class WelcomeActivity extends MyBaseActivity {


    private static final String TAG = "SplashActivity";
    AlphaAnimation alphaAnimation = null;

    View view = null;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterMainWithAnimation();
    }

    private void jump() {
        // The empty default means a first run with nothing saved goes to MainActivity. The value
        // is also kept in the static Constant.bindMac.
        Constant.bindMac = SpUtils.getString(this, Constant.SP_BIND_DEVICE, "");
        L.i(TAG, "保存的设备是： " + Constant.bindMac);
        if (!TextUtils.isEmpty(Constant.bindMac)) {
            Intent intent = new Intent();
            intent.setClass(this, HomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }


    private void enterMainWithAnimation() {
        view = View.inflate(this, R.layout.activity_welcome, null);
        setContentView(view);//布局拼装

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Has to run first, because it creates alphaAnimation, which the following lines use.
        startAnimation();
        view.startAnimation(alphaAnimation);
        // The listener is attached after the animation has started but still gets onAnimationEnd,
        // because a view animation only advances as frames are drawn after onCreate returns.
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                jump();//动画结束后跳转
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * 启动动画
     */
    private void startAnimation() {
        // Fades from 10% to full opacity in 2000 ms, and the end of this fade triggers jump.
        alphaAnimation = new AlphaAnimation(0.1f, 1f);
        alphaAnimation.setDuration(2000);
        view.startAnimation(alphaAnimation);
    }

}
