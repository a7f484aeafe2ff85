/*
 * Gson model of the device registration response. code and message describe the outcome, and
 * result carries the device uid, the client endpoint host, and the certificate id, PEM and private
 * key. All fields are read through getters only.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

/**
 * 功能描述: 设备注册结果 {code, message, result}
 */
public class AddDeviceResult {

    private String code;
    private String message;
    /**
     * Null when the response JSON has no result object.
     */
    private ResultBean result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {

        private String deviceUid;
        private String clientRestEndpoint;
        private String certificateUid;
        private String certificatePem;
        private String privateKey;

        public String getDeviceUid() {
            return deviceUid;
        }

        public String getClientRestEndpoint() {
            return clientRestEndpoint;
        }

        public String getCertificateUid() {
            return certificateUid;
        }

        public String getCertificatePem() {
            return certificatePem;
        }

        public String getPrivateKey() {
            return privateKey;
        }
    }
}
