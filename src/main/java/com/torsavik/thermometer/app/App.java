/*
 * Sets up process-wide state when the application starts: a static reference to itself, debug
 * logging, activity lifecycle tracking, the local database, crash reporting and the xUtils
 * library. The lifecycle callbacks feed activities other than WelcomeActivity into AppManager.
 * They also count the started activities, which flips Constant.isAppBackstage and tells
 * HomeActivity when the app comes back to the foreground. The callbacks are registered before
 * appManager is assigned, which is why they check it for null.
 */
package com.torsavik.thermometer.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.bean.DeviceBean;
import com.torsavik.thermometer.bean.ProbeBean;
import com.torsavik.thermometer.entity.Constant;
import com.torsavik.thermometer.ui.HomeActivity;
import com.rendatro.sdk.base.db.DBManage;
import com.rendatro.sdk.utils.log.L;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.xutils.x;

public class App extends Application {

    public static App APP;
    AppManager appManager;

    @Override
    public void onCreate() {
        super.onCreate();
        APP = this;
        L.isDebug = true;
        registerActivity();
        initDB();
        initBugly();
        x.Ext.init(this);
        appManager = AppManager.getInstance();

    }


    private void initBugly() {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Crash reports are uploaded only from the main process, whose name read from /proc equals
        // the package name; a failed read returns null and is also treated as the main process.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", L.isDebug, strategy);


    }

    /**
     * Counts activities, other than WelcomeActivity, that have started and not yet stopped. A step
     * from 0 to 1 means the app came to the foreground, and a drop back to 0 means it went to the
     * background. For example, starting A gives 1, opening B gives 2 and stopping A gives 1, so
     * the app stays in front until B stops and the count reaches 0.
     */
    private int countActivity = 0;

    private void registerActivity() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                log("onActivityCreated = " + activity.getClass().getSimpleName());
                // Activities are matched by simple class name, so a class named WelcomeActivity in
                // any package is left out of all the tracking below.
                if (!activity.getClass().getSimpleName().equals("WelcomeActivity")) {

                    if (appManager != null) {
                        appManager.addActivity(activity);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                log("onActivityStarted =" + activity.getClass().getSimpleName());
                if (!activity.getClass().getSimpleName().equals("WelcomeActivity")) {

                    if (appManager != null) {
                        appManager.changeCurrentActivity(activity);
                        log("top = " + appManager.getTopActivity().getClass().getSimpleName());
                    }
                    // On the 0 to 1 step the home screen, if AppManager still holds it, is told
                    // through onChangeShow(true) that the app is visible again.
                    if (countActivity == 0) {
                        Constant.isAppBackstage = false;
                        log(">>>>>>切到前台 " + countActivity + " , " + activity.getClass().getName());
                        Activity homeActivity = appManager.getActivity(HomeActivity.class);
                        if (homeActivity != null) {
                            if (homeActivity instanceof HomeActivity) {
                                ((HomeActivity) homeActivity).onChangeShow(true);
                            }
                        }

                    }
                    countActivity++;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                log("onActivityResumed = " + activity.getClass().getSimpleName());
                if (!activity.getClass().getSimpleName().equals("WelcomeActivity")) {
                    if (appManager != null) {
                        appManager.changeCurrentActivity(activity);
                        log("top = " + appManager.getTopActivity().getClass().getSimpleName());
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                log("onActivityStopped = " + activity.getClass().getSimpleName());
                if (!activity.getClass().getSimpleName().equals("WelcomeActivity")) {
                    // The count is decremented before the check, so the last stop lands exactly on
                    // 0; every start must be paired with a stop for the count to stay right.
                    countActivity--;
                    if (countActivity == 0) {
                        Constant.isAppBackstage = true;
                        log(">>>>>>>切到后台 " + countActivity + " , " + activity.getClass().getName());
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (!activity.getClass().getSimpleName().equals("WelcomeActivity")) {
                    if (appManager != null) {
                        // Destroyed activities go to AppManager.finishActivity, the counterpart of
                        // addActivity in onActivityCreated.
                        appManager.finishActivity(activity);
                    }
                }
            }
        });
    }


    /**
     * Builds thermometer.db at schema version 2. A fresh install creates the ProbeBean, DeviceBean
     * and DegreeBean tables. An upgrade from version 1 adds the isTimerAlarming column to the
     * probe table, and any other old version falls into the empty default. Both paths close the
     * database afterwards.
     */
    private void initDB() {
        DBManage.DbBuilder
                builder = new DBManage.DbBuilder(this)
                .setDbName("thermometer.db")
                .setVersion(2)
                .setDBManageListener(new DBManage.DBManageListener() {
                    @Override
                    public void onDbCreate(DBManage db) {
                        DBManage.getInstance().createTable(ProbeBean.class);
                        DBManage.getInstance().createTable(DeviceBean.class);
                        DBManage.getInstance().createTable(DegreeBean.class);
                        DBManage.getInstance().closeDatabase();

                    }

                    @Override
                    public void onDbUpgrade(DBManage db, int oldVersion, int newVersion) {
                        switch (oldVersion) {
                            case 1:
                                db.addColumn(ProbeBean.class, "isTimerAlarming");
                                break;
                            default:
                        }
                        DBManage.getInstance().closeDatabase();
                    }
                });
        builder.create();
    }

    private void log(String text) {
        L.w("Master", text);
    }

    public AppManager getAppManager() {
        return appManager;
    }


    /**
     * Reads the first line of /proc/<pid>/cmdline. String.trim removes every leading and trailing
     * character at or below U+0020, which includes the NUL padding in that file. Any failure, such
     * as a missing file, is printed and returns null; an empty read comes back unchanged.
     */
    private static String getProcessName(int pid) {//获取设备的进程名
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
