/*
 * Static helpers for the IoT account server. Each call builds a URL from the base address in
 * resources, attaches a Bearer token and an Accept-Language header, and hands the request to
 * HttpRequestUtils with the caller's callback. POST bodies are serialized to JSON by GsonCore,
 * while the default location is read by GET with the serial number as a query parameter.
 * IOTLocalPreference.init must have run first, since the base URL comes from its context.
 */
package com.zentalia.lpvr.iotlib.iot.action;

import android.util.Log;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.EndpointsBean;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationUpload;
import com.zentalia.lpvr.iotlib.okhttp.HttpHeaderUtil;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.utils.GsonCore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * 功能描述: IOT账号服务器接口（设备注册、默认位置、位置上传）
 * 服务器地址为 R.string.iot_account_api，token 以 Bearer 方式携带
 */
public class IOTAccountRequestManager {

    private static final String TAG = "IOT_TAG";

    /* 调试模式下打印请求内容 */
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    private static String getBaseUrl() {
        // Paths are appended directly, so the base must end with a slash. For example, a base
        // ending in api/ plus location gives .../api/location.
        return IOTLocalPreference.getContext().getString(R.string.iot_account_api);
    }

    private static Map<String, String> makeHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        // A null token is sent as the text Bearer null.
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept-Language", HttpHeaderUtil.makeAcceptLanguage());
        return headers;
    }

    private static void post(String path, String token, Object body, HttpRequestUtils.ResultCallback callback) {
        String url = getBaseUrl() + path;
        String json = GsonCore.toJson(body);
        if (debugMode) {
            Log.d(TAG, "IOTAccountRequestManager : POST " + url + " : " + json);
        }
        HttpRequestUtils.postJson(url, makeHeaders(token), json, callback);
    }

    /**
     * 获取设备的默认位置
     */
    public static void getDefaultLocation(String serialNum, String token, HttpRequestUtils.ResultCallback callback) {
        // HttpUrl.get throws IllegalArgumentException when the base is not a valid http or https
        // URL. The builder percent-encodes the serial number, so spaces or & cannot break the
        // query.
        String url = HttpUrl.get(getBaseUrl() + "location/default").newBuilder()
                .addQueryParameter("serialNum", serialNum).build().toString();
        if (debugMode) {
            Log.d(TAG, "IOTAccountRequestManager : GET " + url);
        }
        HttpRequestUtils.get(url, makeHeaders(token), callback);
    }

    /**
     * 上传设备的默认位置
     */
    public static void uploadDefaultLocation(DefaultLocationUpload upload, String token, HttpRequestUtils.ResultCallback callback) {
        // Same path as getDefaultLocation, but sent as a POST with a JSON body.
        post("location/default", token, upload, callback);
    }

    /**
     * 上传设备当前位置
     */
    public static void uploadLocation(LocationUpload upload, String token, HttpRequestUtils.ResultCallback callback) {
        post("location", token, upload, callback);
    }

    /**
     * 向IOT服务器注册设备，成功时返回 AddDeviceResult（设备UID、MQTT服务端Host、证书及私钥）
     *
     * @param token             账号 AccessToken（Bearer）
     * @param friendlyName      设备名称
     * @param deviceType        设备类型，如 DEVICE
     * @param endpointId        设备ID（android_id）
     * @param manufacturerName  厂商名称（当前传 MAC 地址）
     * @param description       设备描述（当前传 MAC 地址）
     * @param displayCategory   显示类别，如 SPEAKER
     * @param macAddress        MAC 地址
     * @param endpoints         Endpoint 描述，可为 null
     * @param associatedRoomUid 所属房间，可为 null
     */
    static void iotAddDeviceToServices(String token, String friendlyName, String deviceType, String endpointId,
                                       String manufacturerName, String description, String displayCategory,
                                       String macAddress, EndpointsBean endpoints, String associatedRoomUid,
                                       HttpRequestUtils.ResultCallback callback) {
        // LinkedHashMap keeps the JSON fields in the order they are put.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("endpointId", endpointId);
        body.put("friendlyName", friendlyName);
        body.put("deviceType", deviceType);
        body.put("displayCategory", displayCategory);
        body.put("manufacturerName", manufacturerName);
        body.put("description", description);
        body.put("macAddress", macAddress);
        body.put("endpoints", endpoints);
        body.put("associatedRoomUid", associatedRoomUid);
        post("device/register", token, body, callback);
    }
}
