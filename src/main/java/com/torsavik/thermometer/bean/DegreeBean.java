package com.torsavik.thermometer.bean;

import java.io.Serializable;

/**
 * A cooking target: a built-in food, a custom temperature (single max or min..max range) or a
 * timer. Stored by DBManage: id is the first field (the key) and there is no static field.
 */
public class DegreeBean implements Serializable {
    private long id;
    /**
     * Built-in food or an unnamed one-off entry, as opposed to a named preset.
     */
    private boolean isDefault;
    private int icon;
    /**
     * Doneness level (row of PreferenceActivity).
     */
    private int level;
    /**
     * true: temperature target, false: timer.
     */
    private boolean isTempOrTimer;
    private String degreeName;
    /**
     * Tenths of °C.
     */
    private int maxTemp;
    private int minTemp;
    private boolean isRange;
    /**
     * Seconds.
     */
    private int timer;
    private boolean isSelect;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isTempOrTimer() {
        return isTempOrTimer;
    }

    public void setTempOrTimer(boolean tempOrTimer) {
        isTempOrTimer = tempOrTimer;
    }

    public String getDegreeName() {
        return degreeName;
    }

    public void setDegreeName(String degreeName) {
        this.degreeName = degreeName;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(int maxTemp) {
        this.maxTemp = maxTemp;
    }

    public int getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(int minTemp) {
        this.minTemp = minTemp;
    }

    public boolean isRange() {
        return isRange;
    }

    public void setRange(boolean range) {
        isRange = range;
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    @Override
    public String toString() {
        return "DegreeBean{" +
                "id=" + id +
                ", isDefault=" + isDefault +
                ", icon=" + icon +
                ", level=" + level +
                ", isTempOrTimer=" + isTempOrTimer +
                ", degreeName='" + degreeName + '\'' +
                ", maxTemp=" + maxTemp +
                ", minTemp=" + minTemp +
                ", isRange=" + isRange +
                ", timer=" + timer +
                ", isSelect=" + isSelect +
                '}';
    }
}
