/*
 * Data holder for an upgrade configuration: an int enable flag and a list of Config entries, each
 * with an app id, a version, a field n, an upgrade address and an upgrade note. Nothing here
 * checks or interprets the values; it offers only getters, setters and toString. The list is
 * stored and returned as given, so it can be null when never set.
 */
package com.torsavik.thermometer.bean;

import java.util.List;

public class FirmwareConfig {

    /**
     * 是否启用升级
     */
    private int enable;

    private List<Config> ls;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public List<Config> getLs() {
        return ls;
    }

    public void setLs(List<Config> ls) {
        this.ls = ls;
    }

    @Override
    public String toString() {
        return "FirmwareConfig{" +
                "enable=" + enable +
                ", ls=" + ls +
                '}';
    }

    /**
     * Config is an inner, non-static class, so each instance is tied to an enclosing
     * FirmwareConfig, and creating one in code takes outer.new Config().
     */
    public class Config {
        private String appid;
        /**
         * 版本
         */
        private int v;
        private int n;
        /**
         * 升级地址
         */
        private String upurl;
        /**
         * 升级说明文本
         */
        private String vftext;

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public int getV() {
            return v;
        }

        public void setV(int v) {
            this.v = v;
        }

        public int getN() {
            return n;
        }

        public void setN(int n) {
            this.n = n;
        }

        public String getUpurl() {
            return upurl;
        }

        public void setUpurl(String upurl) {
            this.upurl = upurl;
        }

        public String getVftext() {
            return vftext;
        }

        public void setVftext(String vftext) {
            this.vftext = vftext;
        }

        @Override
        public String toString() {
            return "Config{" +
                    "appid='" + appid + '\'' +
                    ", v=" + v +
                    ", n=" + n +
                    ", upurl='" + upurl + '\'' +
                    ", vftext='" + vftext + '\'' +
                    '}';
        }
    }
}
