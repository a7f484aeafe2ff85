/*
 * Write-only Gson model of the endpoint block sent with device registration: an id, a friendly
 * name, and a cookie that carries a country code. Fields that are never set stay null.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

/**
 * 功能描述: 注册设备时的 Endpoint 描述
 */
public class EndpointsBean {

    private String endpointId;
    private String friendlyName;
    private CookieBean cookie;

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setCookie(CookieBean cookie) {
        this.cookie = cookie;
    }

    public static class CookieBean {

        private String countryCode;

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }
    }
}
