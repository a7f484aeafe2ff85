/*
 * Carries a device's latitude and longitude together with its serialNum as one upload; all three
 * are set once in the constructor, and there are no getters.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

/**
 * 功能描述: 上传设备当前位置
 */
public class LocationUpload {

    private double latitude;
    private double longitude;
    private String serialNum;

    public LocationUpload(double latitude, double longitude, String serialNum) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.serialNum = serialNum;
    }
}
