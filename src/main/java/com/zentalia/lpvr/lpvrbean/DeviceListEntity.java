/*
 * Read-only entry whose lower-case field names must match the keys in device_list.json exactly,
 * because there are no setters and nothing renames them; a missing key leaves its getter returning
 * null.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * One entry of assets/device_list.json: a known project and the Alexa profile its devices use.
 */
public class DeviceListEntity {
    private String projectid;
    private String devicename;
    private String productid;
    private String clientid;
    private String clientsecret;

    public String getProjectid() {
        return projectid;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getProductid() {
        return productid;
    }

    public String getClientid() {
        return clientid;
    }

    public String getClientsecret() {
        return clientsecret;
    }
}
