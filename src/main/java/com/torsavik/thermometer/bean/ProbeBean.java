/*
 * Holds the state of one probe: its id and icon, the chosen degree, the configured maximum and
 * minimum temperatures, the current temperature, alarm flags and timer values. App creates a
 * database table from this class. The natural order sorts probes by tempSort and then by id. Apart
 * from getters and setters, only compareTo and toString hold any logic.
 */
package com.torsavik.thermometer.bean;

import android.support.annotation.NonNull;

public class ProbeBean implements Comparable<ProbeBean> {
    private int id;
    private int icon;
    private String degreeName;
    private int setMaxTemp;
    private int setMinTemp;
    private int temp;
    private int tempSort;
    /**
     * App's database upgrade from version 1 adds a column for this class named isTimerAlarming,
     * which matches this field's name.
     */
    private boolean isTimerAlarming;
    private boolean isAlarming;
    private boolean isAlarmDegree;
    private boolean isAlarmTime;
    private int isBarHasTempOrTimer = 0;
    private int setStatus;
    private int degreeIcon;

    private boolean isDefaultDegree;
    private boolean isMinTemp;

    private boolean isStart;
    private int timer;
    private int timerRunningTime = 0;

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public int getIsBarHasTempOrTimer() {
        return isBarHasTempOrTimer;
    }

    public void setIsBarHasTempOrTimer(int isBarHasTempOrTimer) {
        this.isBarHasTempOrTimer = isBarHasTempOrTimer;
    }

    public int getTimerRunningTime() {
        return timerRunningTime;
    }

    public void setTimerRunningTime(int timerRunningTime) {
        this.timerRunningTime = timerRunningTime;
    }

    public int getDegreeIcon() {
        return degreeIcon;
    }

    public void setDegreeIcon(int degreeIcon) {
        this.degreeIcon = degreeIcon;
    }

    public boolean isAlarmTime() {
        return isAlarmTime;
    }

    public void setAlarmTime(boolean alarmTime) {
        isAlarmTime = alarmTime;
    }

    public int getTempSort() {
        return tempSort;
    }

    public void setTempSort(int tempSort) {
        this.tempSort = tempSort;
    }

    public boolean isAlarmDegree() {
        return isAlarmDegree;
    }

    public void setAlarmDegree(boolean alarmDegree) {
        isAlarmDegree = alarmDegree;
    }

    public boolean isDefaultDegree() {
        return isDefaultDegree;
    }

    public void setDefaultDegree(boolean defaultDegree) {
        isDefaultDegree = defaultDegree;
    }

    public boolean isMinTemp() {
        return isMinTemp;
    }

    /**
     * Mind the names: setMinTemp takes a boolean and sets isMinTemp, while the int minimum
     * temperature is set through setSetMinTemp.
     */
    public void setMinTemp(boolean minTemp) {
        isMinTemp = minTemp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getDegreeName() {
        return degreeName;
    }

    public void setDegreeName(String degreeName) {
        this.degreeName = degreeName;
    }

    public int getSetMaxTemp() {
        return setMaxTemp;
    }

    public void setSetMaxTemp(int setMaxTemp) {
        this.setMaxTemp = setMaxTemp;
    }

    public int getSetMinTemp() {
        return setMinTemp;
    }

    public void setSetMinTemp(int setMinTemp) {
        this.setMinTemp = setMinTemp;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setStart(boolean start) {
        isStart = start;
    }

    public int getSetStatus() {
        return setStatus;
    }

    public void setSetStatus(int setStatus) {
        this.setStatus = setStatus;
    }

    public boolean isAlarming() {
        return isAlarming;
    }

    public void setAlarming(boolean alarming) {
        isAlarming = alarming;
    }

    public boolean isTimerAlarming() {
        return isTimerAlarming;
    }

    public void setTimerAlarming(boolean timerAlarming) {
        isTimerAlarming = timerAlarming;
    }

    /**
     * A lower tempSort sorts first; equal tempSort values are ordered by id.
     */
    @Override
    public int compareTo(@NonNull ProbeBean other) {
        // For example, tempSort 1 sorts before tempSort 3 whatever the ids. For two probes with
        // tempSort 2 and ids 7 and 4, Integer.compare(7, 4) is positive, so id 4 comes first.
        // Beans with the same tempSort and id compare as 0 even when their other fields differ, so
        // a TreeSet ordered this way keeps only one of them.
        int result;
        if (this.getTempSort() < other.getTempSort()) {
            result = -1;
        } else if (this.getTempSort() == other.getTempSort()) {

            result = Integer.compare(this.getId(), other.getId());
        } else {
            result = 1;
        }

        return result;
    }

    @Override
    public String toString() {
        // Lists every field except isTimerAlarming and isAlarming.
        return "ProbeBean{" +
                "isDefaultDegree=" + isDefaultDegree +
                ", isMinTemp=" + isMinTemp +
                ", id=" + id +
                ", icon=" + icon +
                ", degreeName='" + degreeName + '\'' +
                ", setMaxTemp=" + setMaxTemp +
                ", setMinTemp=" + setMinTemp +
                ", temp=" + temp +
                ", tempSort=" + tempSort +
                ", isAlarmDegree=" + isAlarmDegree +
                ", isAlarmTime=" + isAlarmTime +
                ", isBarHasTempOrTimer=" + isBarHasTempOrTimer +
                ", setStatus=" + setStatus +
                ", degreeIcon=" + degreeIcon +
                ", isStart=" + isStart +
                ", timer=" + timer +
                ", timerRunningTime=" + timerRunningTime +
                '}';
    }
}
