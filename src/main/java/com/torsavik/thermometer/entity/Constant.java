/*
 * Central holder of app-wide values. It has fixed strings used as file names, keys, action names
 * and UUID text, plus request codes, permission lists and lookup tables of drawable and string
 * resource ids. It also has mutable static fields that act as shared global state. For example,
 * LanguageActivity reads LANGUAGE_POSITION when it opens and overwrites it when the user confirms
 * a choice. Several arrays are parallel, so the same index must mean the same item in each of
 * them.
 */
package com.torsavik.thermometer.entity;

import android.Manifest;

import com.torsavik.thermometer.R;

public class Constant {
    /**
     * File names for the app package and the firmware image.
     */
    public static final String APK_NAME = "BBQFood.apk";
    public static final String FIRMWARE_NAME = "BBQFood.ota";
    public static final String APP_ID = "YOUR_APP_ID";

    /**
     * String keys; the value of each is the same text as its name.
     */
    public static final String FIRMWARE_PATH = "FIRMWARE_PATH";
    public static final String FIRMWARE_TEXT = "FIRMWARE_TEXT";
    public static final String FIRMWARE_VERSION_CODE = "FIRMWARE_VERSION_CODE";
    public static final String FIRMWARE_URL = "FIRMWARE_URL";

    public static final String FirmwareUrl = "http://www.vendor.example/dfu/DfuConfig.html";

    //自动版本更新请求地址
    public static final String updateUrl = "http://www.vendor.example/api/index/getAppversion.html";

    public static final String LANGUAGE_CONFIG = "LANGUAGE_CONFIG";
    public static final String LANGUAGE_INDEX = "LANGUAGE_INDEX";


    public static final String ACTION_ALARM_I = "com.torsavik.thermometer.ACTION_ALARM_I";
    public static final String ACTION_ALARM_II = "com.torsavik.thermometer.ACTION_ALARM_II";
    public static final String ACTION_UNBIND = "com.torsavik.thermometer.ACTION_UNBIND";
    public static final String ACTION_DFU = "com.torsavik.thermometer.ACTION_DFU";
    public static final String ACTION_UNIT = "com.torsavik.thermometer.ACTION_UNIT";
    public static final String ACTION_BUZZER = "com.torsavik.thermometer.ACTION_BUZZER";


    /**
     * UUID strings in the standard 8-4-4-4-12 text form, kept as text so callers parse them where
     * they are needed.
     */
    public static final String DEVICE_SERVICE_UUID = "0000cee0-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_WRITE_UUID = "0000cee1-0000-1000-8000-00805f9b34fb";
    public static final String service_dfu_uuid = "00010203-0405-0607-0809-0a0b0c0d1910";
    public static final String write_dfu_uuid = "00010203-0405-0607-0809-0a0b0c0d1913";

    public static final String FIRMWARE = "firmware";

    /**
     * The two request codes differ from each other and from DegreeActivity's codes 11 to 13.
     */
    public static final int SCAN_REQUEST_CODE = 0x37;
    public static final int SELECT_ICON_REQUEST_CODE = 0x38;

    public static final String SP_BIND_DEVICE = "SP_BIND_DEVICE";
    public static final String SP_CHECK_NOTIFY = "SP_CHECK_NOTIFY";


    public static final String SP_DEVICE_TYPE = "SP_DEVICE_TYPE";
    public static final String SP_DEVICE_UNIT = "SP_DEVICE_UNIT";
    public static final String SP_DEVICE_RING = "SP_DEVICE_RING";
    public static final String SP_DEVICE_VIBRATION = "SP_DEVICE_VIBRATION";
    /**
     * Unlike the keys around it, this value has no SP_ prefix, so its text differs from the
     * constant's name.
     */
    public static final String SP_DEVICE_BUZZER = "DEVICE_BUZZER";
    public static final String SP_DEVICE_INTERVAL = "SP_DEVICE_INTERVAL";

    public static final String SP_LANGUAGE_POSITION = "SP_LANGUAGE_POSITION";

    /**
     * Mutable global state starts here; each value below is only a start value until code
     * elsewhere assigns it: an empty MAC, flags mostly true, and an interval of 5.
     */
    public static String bindMac = "";

    public static boolean isAppBackstage = false;

    public static boolean DEVICE_UNIT = true;
    public static boolean DEVICE_RING = true;
    public static boolean DEVICE_VIBRATION = true;
    public static boolean DEVICE_BUZZER = true;
    public static boolean IS_CONNECTED = false;
    public static int DEVICE_INTERVAL = 5;

    /**
     * Index into language and LANGUAGE_ARRAY; 0 selects the "auto" entry. LanguageActivity uses it
     * as its starting selection and writes it back when the user confirms.
     */
    public static int LANGUAGE_POSITION = 0;

    public static final String DEVICE_NAME = "BBQ F0";

    /**
     * Language codes, parallel by index to the display names in LANGUAGE_ARRAY; for example, index
     * 2 pairs "de" with "Deutsch". Both arrays have seven entries and must keep the same order.
     */
    public static final String[] language = {"auto", "en", "de", "fr", "it", "es", "nl"};

    public static final String[] LANGUAGE_ARRAY = new String[]{"Auto", "English", "Deutsch", "Français", "Italiano", "Español", "Nederlands"};


    /**
     * Location and storage permissions; needWritePermissions below repeats only the two storage
     * entries.
     */
    public static final String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static final String[] needWritePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Four icon levels each for signal strength and battery.
     */
    public static final int[] ICON_RSSI = new int[]{R.mipmap.ble_signal1, R.mipmap.ble_signal2, R.mipmap.ble_signal3, R.mipmap.ble_signal4};
    public static final int[] ICON_BATTERY = new int[]{R.mipmap.home_battery1, R.mipmap.home_battery2, R.mipmap.home_battery3, R.mipmap.home_battery4};
    /**
     * Lists the same six ids, in the same order, as the first row of ICON_DEGREE.
     */
    public static final int[] ICON_BEEF_S = new int[]{R.mipmap.perference_beef_r, R.mipmap.perference_beef_mr, R.mipmap.perference_beef_m, R.mipmap.perference_beef_md, R.mipmap.perference_beef_sc, R.mipmap.perference_beef_wd};

    /**
     * Ten entries, parallel by index to ICON_DEGREE_GRAY, ICON_DEGREE rows and FOOD_NAME_ARRAY.
     * DegreeActivity seeds nine default entries with icon values 0 to 8, which covers the first
     * nine positions; the tenth is the collection entry.
     */
    public static final int[] ICON_DEGREE_SELECT = new int[]{
            R.mipmap.selectrecipe_beef, R.mipmap.selectrecipe_veal, R.mipmap.selectrecipe_lamb, R.mipmap.selectrecipe_venison,
            R.mipmap.selectrecipe_pork, R.mipmap.selectrecipe_hamburger, R.mipmap.selectrecipe_chicken, R.mipmap.selectrecipe_turkey,
            R.mipmap.selectrecipe_fish
            , R.mipmap.selectrecipe_collection
    };

    public static final int[] ICON_DEGREE_GRAY = new int[]{
            R.mipmap.home_beef_n, R.mipmap.home_veal_n, R.mipmap.home_lamb_n, R.mipmap.home_venison_n,
            R.mipmap.home_pork_n, R.mipmap.home_hamburger_n, R.mipmap.home_chicken_n, R.mipmap.home_turkey_n,
            R.mipmap.home_fish_n
            , R.mipmap.home_temp_n
    };

    /**
     * A jagged table: rows have 6, 5, 5, 4, 4, 2, 2, 3, 3 and 1 entries. An index into a row must
     * be checked against that row's own length, not against PRE_NAME's six names.
     */
    public static final int[][] ICON_DEGREE = new int[][]{
            {R.mipmap.perference_beef_r, R.mipmap.perference_beef_mr, R.mipmap.perference_beef_m, R.mipmap.perference_beef_md, R.mipmap.perference_beef_sc, R.mipmap.perference_beef_wd}, // beef
            {R.mipmap.perference_veal_r, R.mipmap.perference_veal_mr, R.mipmap.perference_veal_m, R.mipmap.perference_veal_md, R.mipmap.perference_veal_wd}, // veal
            {R.mipmap.perference_lamb_r, R.mipmap.perference_lamb_mr, R.mipmap.perference_lamb_m, R.mipmap.perference_lamb_md, R.mipmap.perference_lamb_wd}, // lamb
            {R.mipmap.perference_venison_mr, R.mipmap.perference_venison_m, R.mipmap.perference_venison_md, R.mipmap.perference_venison_wd}, // venison
            {R.mipmap.perference_pork_m, R.mipmap.perference_pork_md, R.mipmap.perference_pork_sc, R.mipmap.perference_pork_wd},  // pork
            {R.mipmap.perference_hamburger_md, R.mipmap.perference_hamburger_wd},  //hamburger
            {R.mipmap.perference_chicken_md, R.mipmap.perference_chicken_wd},  //chicken
            {R.mipmap.perference_turkey_md, R.mipmap.perference_turkey_sc, R.mipmap.perference_turkey_wd},  //turkey
            {R.mipmap.perference_fish_m, R.mipmap.perference_fish_md, R.mipmap.perference_fish_wd},  //fish
            {R.mipmap.home_temp} //collection
    };

    public static final int[] FOOD_NAME_ARRAY = new int[]{
            R.string.beef,
            R.string.veal,
            R.string.lamb,
            R.string.venison,
            R.string.pork,
            R.string.hamburger,
            R.string.chicken,
            R.string.turkey,
            R.string.fish,
            R.string.collection
    };

    /**
     * Six doneness names; only the beef row of ICON_DEGREE has the same count.
     */
    public static final int[] PRE_NAME = new int[]{
            R.string.rare,
            R.string.m_rare,
            R.string.medium,
            R.string.m_well,
            R.string.well,
            R.string.slow_well
    };

    public static int FIRMWARE_VERSION = 0;

}
