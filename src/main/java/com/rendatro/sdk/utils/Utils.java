package com.rendatro.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;

import java.io.File;

/**
 * Temperature conversions, sizes, the app version and the apk installer.
 */
public class Utils {

    /**
     * Tenths of a degree Fahrenheit to tenths of a degree Celsius, rounded half up: 1250 gives 517.
     */
    public static int getIntFtoC45(int tenthsF) {
        return (int) Math.floor((tenthsF - 320) * 5 / 9.0 + 0.5);
    }

    /**
     * Tenths of a degree Celsius to whole degrees Fahrenheit, rounded: 683 gives 155.
     */
    public static int getIntCtoF(int tenthsC) {
        return (int) Math.floor(tenthsC * 9 / 50.0 + 32 + 0.5);
    }

    /**
     * getIntCtoF as text.
     */
    public static String getStringCtoF(int tenthsC) {
        return String.valueOf(getIntCtoF(tenthsC));
    }

    /**
     * dp to pixels.
     */
    public static float toPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The app's versionName, "" when unknown.
     */
    public static String getStringVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * The app's versionCode, 0 when unknown.
     */
    public static int getIntVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Hands Download/apkName in external storage to the system installer. From Android 8, while
     * the app may not install packages, asks first with a dialog (title, message) whose button
     * opens that setting; the answer comes to activity's onActivityResult with request code 1001.
     */
    public static void install(final Activity activity, String apkName, String title, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("package:" + activity.getPackageName());
                            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri), 1001);
                        }
                    })
                    .show();
            return;
        }
        File apk = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download" + File.separator + apkName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
}
