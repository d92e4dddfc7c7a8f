package com.torsavik.thermometer.bean;

import java.io.Serializable;

/**
 * The bound thermometer, stored by DBManage: id is the first field (the key) and there is no
 * static field.
 */
public class DeviceBean implements Serializable {
    private long id;
    private String name;
    private String mac;
    private int battery;
    /**
     * true: the device shows °F.
     */
    private boolean unit;
    /**
     * Number of probes.
     */
    private int deviceType;
    /**
     * hardware * 10 + software.
     */
    private int versionCode;
    /**
     * "hardware.software" in hex.
     */
    private String firmware;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setUnit(boolean unit) {
        this.unit = unit;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }
}
