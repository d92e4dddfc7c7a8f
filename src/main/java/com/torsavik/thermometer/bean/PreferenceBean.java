package com.torsavik.thermometer.bean;

/**
 * One doneness level of a built-in food: food index, level name index, icon, target temperature
 * (tenths of °C) and the row's selection.
 */
public class PreferenceBean {
    private int degreeId;
    private int level;
    private int icon;
    private int temp;
    private boolean select;

    public int getDegreeId() {
        return degreeId;
    }

    public void setDegreeId(int degreeId) {
        this.degreeId = degreeId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
