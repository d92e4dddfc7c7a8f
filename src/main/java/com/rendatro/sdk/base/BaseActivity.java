package com.rendatro.sdk.base;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.rendatro.sdk.utils.ToastUtil;
import com.rendatro.sdk.utils.loading.LoadingDialog;

/**
 * Base of every screen: translucent status bar, runtime permission requests and a wait dialog.
 */
public class BaseActivity extends AppCompatActivity {

    private final SparseArray<OnRequestPermissionLister> permissionListers = new SparseArray<>();
    private final SparseArray<String> permissionTips = new SparseArray<>();
    private LoadingDialog waitDialog;

    /**
     * Lets the content run under the status bar: translucent on API 19 and 20, coloured with
     * statusBarColor (0 is fully transparent) from API 21. A navigationBarColor of 0 keeps the
     * system's navigation bar.
     */
    public void setBarTouMing19To20(int statusBarColor, int navigationBarColor) {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
            if (navigationBarColor != 0) {
                window.setNavigationBarColor(navigationBarColor);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Answers onResult(true) at once when the permission is held. Otherwise asks for it and answers
     * from onRequestPermissionsResult, showing tip when it is refused.
     */
    public void checkPermission(String permission, String tip, int requestCode, OnRequestPermissionLister lister) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            lister.onResult(true);
            return;
        }
        permissionListers.put(requestCode, lister);
        permissionTips.put(requestCode, tip);
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OnRequestPermissionLister lister = permissionListers.get(requestCode);
        if (lister == null) {
            return;
        }
        String tip = permissionTips.get(requestCode);
        permissionListers.remove(requestCode);
        permissionTips.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            ToastUtil.toastShort(this, tip);
        }
        lister.onResult(granted);
    }

    /**
     * Shows a LoadingDialog with the given text, replacing one still showing.
     */
    public void showWaitDialog(String title) {
        hideWaitDialog();
        waitDialog = new LoadingDialog(this, title);
    }

    public void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * The answer of checkPermission: whether the permission is held.
     */
    public interface OnRequestPermissionLister {
        void onResult(boolean grantFlag);
    }
}
