package com.torsavik.thermometer.bean;

/**
 * One row of the language list: its display name and whether it is the chosen one.
 */
public class LanguageBean {
    private String language;
    private boolean select;

    public LanguageBean(String language, boolean select) {
        this.language = language;
        this.select = select;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
