/*
 * Request body for the default-location POST. Gson serializes the four fields by name, and they
 * are set only in the constructor.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

/**
 * 功能描述: 上传设备默认位置（按设备序列号保存）
 */
public class DefaultLocationUpload {

    private String serialNum;
    private String address;
    private double latitude;
    private double longitude;

    public DefaultLocationUpload(String serialNum, String address, double latitude, double longitude) {
        this.serialNum = serialNum;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
