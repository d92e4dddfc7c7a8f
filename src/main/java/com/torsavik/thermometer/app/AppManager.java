package com.torsavik.thermometer.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the App's living activities; the last one in the list is the one in front.
 */
public class AppManager {

    private static AppManager instance;
    private final List<Activity> activities = new ArrayList<>();

    private AppManager() {
    }

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Moves the activity to the front (adds it when it is not held yet).
     */
    public void changeCurrentActivity(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    /**
     * @return the activity in front, or null when none is held
     */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * @return the first held activity of that class, or null
     */
    public Activity getActivity(Class<?> cls) {
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Drops the activity and finishes it if it is not finishing already.
     */
    public void finishActivity(Activity activity) {
        activities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public void finishAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
