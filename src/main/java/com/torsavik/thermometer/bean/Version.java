package com.torsavik.thermometer.bean;

import java.util.List;

/**
 * Answer of the app version API, read by Gson: error_code 0 means data holds the published
 * versions.
 */
public class Version {

    private int error_code;
    private List<VersionData> data;

    public int getError_code() {
        return error_code;
    }

    public List<VersionData> getData() {
        return data;
    }

    public static class VersionData {
        /**
         * Version code, compared with the installed one.
         */
        private int version;
        private String update_log;
        /**
         * 0: the update may be skipped; otherwise it is forced.
         */
        private int is_update;
        /**
         * APK download address.
         */
        private String upurl;

        public int getVersion() {
            return version;
        }

        public String getUpdate_log() {
            return update_log;
        }

        public int getIs_update() {
            return is_update;
        }

        public String getUpurl() {
            return upurl;
        }
    }
}
