/*
 * Static store on one private SharedPreferences file: per-device flags and the registration result
 * JSON sit under a fixed prefix plus the device's id. init must run first. Before that, the
 * preference methods throw NullPointerException and getContext returns null.
 */
package com.zentalia.lpvr.iotlib.iot.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 功能描述: IOT本地存储（设备注册状态、注册结果、连接状态），按设备ID保存在SharedPreferences中
 */
public class IOTLocalPreference {

    private static final String PREFERENCE_NAME = "iot_preference";
    private static final String KEY_REGISTERED = "registered_";
    private static final String KEY_REGISTERED_DEVICE = "registered_device_";
    private static final String KEY_CONNECTED = "connected_";

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static SharedPreferences preferences;

    public static void init(Context context) {
        // Calling init again replaces both fields, and stored values stay in the same file.
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    static Context getContext() {
        return appContext;
    }

    public static boolean isRegistered(String serialNum) {
        // Keys are prefix plus id, e.g. registered_ + 42 gives registered_42. Reads take a
        // serialNum and writes an endpointId, so they match only when both are the same string.
        return preferences.getBoolean(KEY_REGISTERED + serialNum, false);
    }

    public static String getRegisteredDevice(String serialNum) {
        return preferences.getString(KEY_REGISTERED_DEVICE + serialNum, null);
    }

    public static void saveRegistered(String endpointId) {
        preferences.edit().putBoolean(KEY_REGISTERED + endpointId, true).apply();
    }

    public static void saveRegisteredDevice(String endpointId, String resultJson) {
        preferences.edit().putString(KEY_REGISTERED_DEVICE + endpointId, resultJson).apply();
    }

    public static void saveConnected(String uuid) {
        preferences.edit().putBoolean(KEY_CONNECTED + uuid, true).apply();
    }
}
