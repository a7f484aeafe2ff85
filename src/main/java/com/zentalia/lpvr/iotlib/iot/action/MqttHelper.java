/*
 * Registers this device with a cloud service over HTTP, then opens an AWS IoT MQTT connection
 * using the client certificate that service returns, and offers publish, subscribe and disconnect
 * on that connection. registerDevice either reuses a registration result cached in
 * IOTLocalPreference or requests a new one, and both paths go through startConnect and
 * connectMqtt, which put the certificate in a local keystore before connect runs. The manager and
 * keystore fields are shared state, so connectMqtt must have run before connect, publishMessage or
 * subscribeTopic can reach a server. Once connected, the device shadow is reported online, and a
 * last-will message marks it offline if the link drops.
 */
package com.zentalia.lpvr.iotlib.iot.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.zentalia.lpvr.iotlib.iot.model.callback.AddDeviceResult;
import com.zentalia.lpvr.iotlib.iot.model.upload.EndpointsBean;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.NetworkUtils;
import com.zentalia.lpvr.utils.NotProguard;

import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Locale;

/**
 * 功能描述: MQTT的订阅及发布
 */
public class MqttHelper {

    /**
     * Replaced by each connectMqtt call; null until the first registration result arrives.
     */
    private AWSIotMqttManager mqttManager;
    /**
     * Set by connectMqtt and read by connect, so connect only has a certificate after connectMqtt
     * has loaded or saved one.
     */
    private KeyStore keyStore;

    private final Context context;

    /**
     * Holds the first helper built by getInstance; the Context passed on later calls is ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile MqttHelper instance = null;

    public MqttHelper(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field means only one helper is created even if
     * several threads call this at once.
     */
    public static MqttHelper getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (MqttHelper.class) {
                if (instance == null) {
                    instance = new MqttHelper(context);
                }
            }
        }
        return instance;
    }

    public void registerDevice(final String token, final boolean force, String serialNum,
                               EndpointsBean endpoints, String deviceType, String displayCategory,
                               final OnConnectedListener listener) {
        // The cache is skipped when force is true; if the cached JSON no longer parses, resultBean
        // is null and the code falls through to a fresh server registration.
        if (IOTLocalPreference.isRegistered(serialNum) && !force) {
            //重复注册
            Log.i("IOT_TAG","device have been registered");
            //再次登录并未注销
            String content = IOTLocalPreference.getRegisteredDevice(serialNum);
            AddDeviceResult.ResultBean resultBean = GsonCore.fromJson(content, AddDeviceResult.ResultBean.class);
            if (resultBean != null) {
                startConnect(resultBean,listener);
                return;
            }
        }
        // The serial number becomes the endpoint id, and it is also the key under which the result
        // is cached, so the next isRegistered(serialNum) check finds it.
        final String endpointId = serialNum;
        String friendlyName = Build.MODEL;
        String macAddress = NetworkUtils.getMacAddress(context.getApplicationContext());//MAC地址
        String associatedRoomUid = null;

        EndpointsBean.CookieBean cookieBean = new EndpointsBean.CookieBean();
        String systemCountry = Locale.getDefault().getCountry();
        // A "CN" system country is sent to the server as "HK"; every other country code is sent
        // unchanged.
        if(TextUtils.equals("CN", systemCountry)) {
            systemCountry = "HK";
        }
        cookieBean.setCountryCode(systemCountry);
        // When endpoints is null, nothing is filled in, but the request is still sent with the
        // other fields.
        if (endpoints != null) {
            endpoints.setEndpointId(endpointId);
            endpoints.setFriendlyName(friendlyName);
            endpoints.setCookie(cookieBean);
        }
        IOTAccountRequestManager.iotAddDeviceToServices(token, friendlyName, deviceType, endpointId, macAddress, macAddress, displayCategory,
                macAddress, endpoints, associatedRoomUid, new HttpRequestUtils.ResultCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        if (object != null) {
                            AddDeviceResult addDeviceResult = GsonCore.fromJson(((OkHttpResponseItem) object).body, AddDeviceResult.class);
                            // Only code "0" with a non-null result counts as success; other codes
                            // are logged, and an empty code or unparsable body is ignored
                            // silently. In none of these cases, nor in onFailure, is the listener
                            // called.
                            if (addDeviceResult != null && !TextUtils.isEmpty(addDeviceResult.getCode())) {
                                if (TextUtils.equals("0", addDeviceResult.getCode()) && addDeviceResult.getResult() != null) {
                                    Log.i("IOT_TAG","iotAddDeviceToServices result is successed, code == 0.");
                                    //表明注册过；下次再注册便可以跳过这一步骤
                                    IOTLocalPreference.saveRegistered(endpointId);
                                    IOTLocalPreference.saveRegisteredDevice(endpointId, GsonCore.toJson(addDeviceResult.getResult()));
                                    AddDeviceResult.ResultBean resultBean = addDeviceResult.getResult();
                                    startConnect(resultBean,listener);
                                } else {
                                    Log.e("IOT_TAG","iotAddDeviceToServices result is successed, but code is not 0. failed:" + addDeviceResult.getMessage());
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e("IOT_TAG","iotAddDeviceToServices onFailure: " + e.getMessage());
                    }
                });
    }

    /**
     * The device uid becomes the MQTT client id, and the certificate uid becomes the keystore
     * alias in connectMqtt.
     */
    private void startConnect(AddDeviceResult.ResultBean resultBean, final OnConnectedListener listener) {
        String uuid = resultBean.getDeviceUid();
        Log.i("IOT_TAG","startConnect : uuid === " + uuid);
        String clientEndpoint = resultBean.getClientRestEndpoint();//mqtt服务端Host
        String certificateId = resultBean.getCertificateUid();//证书id
        String certificatePem = resultBean.getCertificatePem();//证书PEM
        String privateKey = resultBean.getPrivateKey();//证书的私钥
        connectMqtt(uuid, clientEndpoint, certificateId, certificatePem, privateKey, listener);
    }

    private void connectMqtt(String uuid, String clientEndpoint, String certificateId,
                             String certificatePem, String privateKey, OnConnectedListener listener) {

        //mqtt连接 (a manager from an earlier registration is disconnected first)
        if (mqttManager != null) {
            disconnect();
        }
        mqttManager = new AWSIotMqttManager(uuid, clientEndpoint);
        // Short keep-alive interval so the broker notices a lost device quickly and publishes the
        // last-will message below.
        mqttManager.setKeepAlive(10);

        //服务端MQTT的遗嘱消息：设备连接断开，给服务端发消息
        String will = "lwt/things/" + uuid + "/shadow/update";
        // The broker sends this offline report itself when the client vanishes without a clean
        // disconnect; it mirrors the online report that connect publishes.
        AWSIotMqttLastWillAndTestament lastWillTestament = new AWSIotMqttLastWillAndTestament(will,
                "{\"state\": {\"reported\": {\"connect_status\": \"offline\"}}}", AWSIotMqttQos.QOS0);
        mqttManager.setMqttLastWillAndTestament(lastWillTestament);

        //密钥库路径
        String keystorePath = context.getFilesDir().getPath();
        //密钥名称
        String keystoreName = "iot_keystore";
        //密钥密码
        String keystorePassword = "password";
        //证书别名
        String certificateAlias = certificateId;

        // 检查密钥库是否存在，若存在，证书别名是否存在
        keyStore = null;
        // An alias already in the keystore is reused without writing the PEM again; any exception
        // here leaves keyStore null, so the save path below runs.
        try {
            boolean keystorePresent = AWSIotKeystoreHelper.isKeystorePresent(keystorePath, keystoreName);
            if (keystorePresent) {
                if (AWSIotKeystoreHelper.keystoreContainsAlias(certificateAlias, keystorePath, keystoreName, keystorePassword)) {
                    Log.i("IOT_TAG", "Certificate" + certificateAlias + "found in keystore - using for MQTT.");
                    // 加载证书
                    keyStore = AWSIotKeystoreHelper.getIotKeystore(certificateAlias, keystorePath, keystoreName, keystorePassword);
                    connect(uuid, listener);
                    // Return keeps the save path below from running once a stored certificate has
                    // been used.
                    return;
                } else {
                    Log.i("IOT_TAG", "Key/cert" + certificateAlias + "not found in keystore.");
                }
            } else {
                Log.i("IOT_TAG", "Keystore" + keystorePath + "/" + keystoreName + "not found.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IOT_TAG", "An error occurred retrieving cert/key from keystore." + e.getMessage());
        }
        //密钥库为null，创建证书
        if (keyStore == null) {
            Log.i("IOT_TAG", "Cert/key was not found in keystore - creating new key and certificate.");
            try {
                AWSIotKeystoreHelper.saveCertificateAndPrivateKey(certificateAlias, certificatePem,
                        privateKey, keystorePath, keystoreName, keystorePassword);
                // 加载证书
                keyStore = AWSIotKeystoreHelper.getIotKeystore(certificateAlias, keystorePath, keystoreName, keystorePassword);
                connect(uuid, listener);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("IOT_TAG", "Exception occurred when generating new private key and certificate." + e.getMessage());
            }
        }
    }

    /**
     * Needs connectMqtt to have set mqttManager; otherwise the call below throws and is swallowed
     * by the outer catch.
     */
    public void connect(final String uuid, final OnConnectedListener listener) {
        try {
            // Drops any current session first, so repeated calls reconnect instead of stacking
            // connections.
            disconnect();
            //mqtt服务端建立连接
            mqttManager.connect(keyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
                    Log.i("IOT_TAG", "Status = " + status.toString());
                    // Runs each time the callback reports Connected, so the online report, the
                    // saved state and listener.onConnected repeat on every such status; listener
                    // must be non-null.
                    if (status == AWSIotMqttClientStatus.Connected) {
                        String update = "$aws/things/" + uuid + "/shadow/update";
                        //告诉服务端，这台设备connect_status == online
                        publishMessage(update, "{\"state\": {\"reported\": {\"connect_status\": \"online\"}, \"desired\": null}}");
                        IOTLocalPreference.saveConnected(uuid);
                        listener.onConnected();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //发布消息
    public void publishMessage(String topic, String message) {
        try {
            mqttManager.publishString(message, topic, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IOT_TAG","publish error = " + e.getMessage());
        }
    }

    //订阅消息
    public void subscribeTopic(final String topic, String uuid, final OnMessageArrived listener) {
        Log.i("IOT_TAG", "subscribeTopic: topic ="+ topic);
        try {
            mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0,
                    new AWSIotMqttNewMessageCallback() {
                        @Override
                        public void onMessageArrived(final String _topic, final byte[] data) {
                            try {
                                String message = new String(data, Charset.forName("UTF-8"));
                                Log.i("IOT_TAG", "subscribeToTopic response = " + message);
                                listener.onNewMessage(message);

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("IOT_TAG", "subscribeToTopic  UnsupportedEncodingException " + e.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IOT_TAG","subscribeToTopic  Exception " + e.getMessage());
        }
    }

    //断开连接
    public void disconnect() {
        // Any exception, including the one thrown when no manager has been created yet, is logged
        // and swallowed so callers can call this unconditionally.
        try {
            mqttManager.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("IOT_TAG","mqtt disconnect error === "+ e.getMessage());
        }
    }

    //连接事件回调接口
    @NotProguard
    public interface OnConnectedListener {

        /**
         * Called from the MQTT status callback each time the connection reaches Connected.
         */
        void onConnected();
    }

    //订阅消息到达回调接口
    @NotProguard
    public interface OnMessageArrived {

        /**
         * Receives each payload already decoded as UTF-8.
         */
        void onNewMessage(String message);
    }
}
