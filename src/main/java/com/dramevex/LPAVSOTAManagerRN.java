/*
 * Bridges a device firmware-update (OTA) manager to React Native JavaScript. JS calls check,
 * start, retry, stop and getIsUpgrading, and the module forwards each call to an OTA manager taken
 * from the shared Bluetooth manager. That OTA manager is obtained only when
 * registeOTAManagerListener runs, which also registers this module as its callback; until then
 * start, retry and stop do nothing and check replies with state 2. The manager's progress,
 * success, failure and upgrade-available callbacks become device events, and JS reads their
 * numeric codes through the tables in getConstants. A separate path posts an e-mail subscription
 * over HTTP, using the DeviceInformation stored by setDeviceInformation.
 */
package com.dramevex;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.dramevex.bean.Response2;
import com.dramevex.http.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JS reaches this module under the name returned by getName, and it also receives the OTA
 * manager's callbacks once registeOTAManagerListener has hooked it up.
 */
public class LPAVSOTAManagerRN extends ReactContextBaseJavaModule implements LPAVSOTAManagerCallback {

    private final ReactApplicationContext mReactContext;
    /**
     * Fetched from the shared LPAVSManager in the constructor and used only to look up the OTA
     * manager lazily.
     */
    private final LPAVSBTManager mBtManager;
    /**
     * Stays null until registeOTAManagerListener finds a manager, so every JS entry point checks
     * it before use.
     */
    private LPAVSOTAManager mLpavsotaManager;
    /**
     * Must be set before uploadAMAEmail runs; without it that method replies with state -1 and
     * makes no network call.
     */
    private DeviceInformation deviceInformation;
    /**
     * Static handle to the most recently constructed module, so native code outside the bridge can
     * reach it; it is null before the first construction.
     */
    private static LPAVSOTAManagerRN mInstance = null;

    public void setDeviceInformation(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    public LPAVSOTAManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        LPAVSManager lpavsManager = LPAVSManager.getInstance(reactContext);
        mBtManager = lpavsManager.getBtManager();
        // Because the instance is published in the constructor, getInstance returns this module as
        // soon as the bridge creates it.
        mInstance = this;
    }

    public static LPAVSOTAManagerRN getInstance() {
        return mInstance;
    }

    /**
     * Fetches and hooks the OTA manager only while the field is null. If the Bluetooth manager
     * returns null, the field stays null and a later call tries again; once the field is set,
     * further calls do nothing.
     */
    public void registeOTAManagerListener() {
        if (mLpavsotaManager == null) {
            mLpavsotaManager = mBtManager.getLpavsotaManager();
            if (mLpavsotaManager != null) {
                Log.i("LPAVSOTAManagerRN", "registeOTAManagerListener");
                // This registration routes lpavsOTAUpgrading, lpavsOTAUpgradeSuccess,
                // lpavsOTAUpgradeFailedError and lpavsOTAManagerCanUpgradeNotify back into this
                // module.
                mLpavsotaManager.setLPAVSOTAManagerCallback(this);
            }
        }
    }

    @Override
    public String getName() {
        return "LPAVSOTAManagerRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exported to JS as three nested tables of numeric codes, so JS can match the raw integers
        // in events and check replies against named keys.
        Map<String, Object> constants = new HashMap();
        Map<String, Object> errorStates = new HashMap();
        errorStates.put("lp_avs_upgrading_error_connect_ble_timeout", 0);
        errorStates.put("lp_avs_upgrading_error_download_timeout", 1);
        errorStates.put("lp_avs_upgrading_error_upgrade", 2);
        errorStates.put("lp_avs_upgrading_error_reboot_timeout", 3);
        errorStates.put("lp_avs_upgrading_error_ble_disconnected", 4);
        Map<String, Object> lpavsUpgradingProgressStateMap = new HashMap();
        lpavsUpgradingProgressStateMap.put("lp_avs_upgrading_progress_downing", 0);
        lpavsUpgradingProgressStateMap.put("lp_avs_upgrading_progress_upgrading", 1);
        lpavsUpgradingProgressStateMap.put("lp_avs_upgrading_progress_rebooting", 2);
        Map<String, Object> lpavsUpgradingCheckStateMap = new HashMap();
        lpavsUpgradingCheckStateMap.put("lp_avs_upgrading_check_new", 0);
        lpavsUpgradingCheckStateMap.put("lp_avs_upgrading_check_none", 1);
        lpavsUpgradingCheckStateMap.put("lp_avs_upgrading_check_error", 2);
        constants.put("lp_avs_upgrading_error_state", errorStates);
        constants.put("lp_avs_upgrading_progress_state", lpavsUpgradingProgressStateMap);
        constants.put("lp_avs_upgrading_check_state", lpavsUpgradingCheckStateMap);
        return constants;
    }

    /**
     * Replies through the callback with a map {state, information}. State 0 carries version
     * details when an update exists. State 1 carries an empty information map when the check
     * succeeds but returns nothing. State 2 carries an error string when the check fails or no OTA
     * manager is registered.
     */
    @ReactMethod
    public void check(final Callback callback) {
        if (mLpavsotaManager != null) {
            mLpavsotaManager.check(new CheckOTACallback() {
                @Override
                public void onSuccess(OtaNotifyEntity otaNotifyEntity) {
                    Log.i("check", "onSuccess");
                    if (otaNotifyEntity == null) {
                        Log.i("check", "otaNotifyEntity == null");
                    } else {
                        Log.i("check", otaNotifyEntity.toString());
                    }
                    WritableNativeMap information;
                    WritableNativeMap reply;
                    // A successful check that returns a null entity means no new firmware, which
                    // maps to 1 (lp_avs_upgrading_check_none).
                    if (otaNotifyEntity == null) {
                        information = new WritableNativeMap();
                        reply = new WritableNativeMap();
                        reply.putInt("state", 1);
                        reply.putMap("information", information);
                        callback.invoke(reply);
                    } else {
                        information = new WritableNativeMap();
                        information.putString("type", otaNotifyEntity.getType());
                        information.putString("mainVersion", otaNotifyEntity.getMainVersion());
                        information.putString("subVersion", otaNotifyEntity.getSubVersion());
                        information.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
                        information.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
                        information.putString("releaseDate", otaNotifyEntity.getReleaseDate());
                        information.putBoolean("reboot", otaNotifyEntity.isReboot());
                        // The releaseNote map is attached even when the entity has no release
                        // note, so JS sees an empty object rather than a missing key.
                        WritableNativeMap releaseNote = new WritableNativeMap();
                        OtaEntity.ReleaseNoteBean releaseNoteBean = otaNotifyEntity.getReleaseNote();
                        if (releaseNoteBean != null) {
                            releaseNote.putString("zh-Hans", releaseNoteBean.getZhHans());
                            releaseNote.putString("en", releaseNoteBean.getEn());
                        }
                        information.putMap("releaseNote", releaseNote);
                        reply = new WritableNativeMap();
                        reply.putInt("state", 0);
                        reply.putMap("information", information);
                        callback.invoke(reply);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // 发生了错误
                    Log.i("aaa", "onError");
                    // Network and other failures all become state 2 (lp_avs_upgrading_check_error)
                    // with a fixed message; the exception itself is not passed to JS.
                    WritableNativeMap information = new WritableNativeMap();
                    information.putString("error", "Please check that the network links are normal.");
                    WritableNativeMap reply = new WritableNativeMap();
                    reply.putInt("state", 2);
                    reply.putMap("information", information);
                    callback.invoke(reply);
                }
            });
        } else {
            Log.i("aaa", "mLpavsotaManager == null");
            // Uses the same state-2 shape as the error path, so JS can handle both in one branch;
            // here the message names the unregistered manager.
            WritableNativeMap information = new WritableNativeMap();
            information.putString("error", "mLpavsotaManager == null");
            WritableNativeMap reply = new WritableNativeMap();
            reply.putInt("state", 2);
            reply.putMap("information", information);
            callback.invoke(reply);
        }
    }

    /**
     * Starts the upgrade without returning a result; progress and the outcome arrive later as the
     * device events emitted by the callbacks below.
     */
    @ReactMethod
    public void start() {
        if (mLpavsotaManager != null) {
            mLpavsotaManager.start();
        }
    }

    /**
     * Like start, retry and stop forward the call only when the OTA manager is registered and
     * otherwise return silently.
     */
    @ReactMethod
    public void retry() {
        if (mLpavsotaManager != null) {
            mLpavsotaManager.retry();
        }
    }

    @ReactMethod
    public void stop() {
        if (mLpavsotaManager != null) {
            mLpavsotaManager.stop();
        }
    }

    @ReactMethod
    public void getIsUpgrading(Callback callback) {
        if (mLpavsotaManager != null) {
            // Reports through the callback, as a boolean, whether the OTA manager considers an
            // upgrade in progress.
            callback.invoke(mLpavsotaManager.isUpgrading());
        }
    }

    /**
     * Each overload drops the event when the JS runtime has no active catalyst instance, because
     * getJSModule needs a live instance. The three overloads cover the float, boolean and map
     * payloads used below.
     */
    private void sendEvent(String eventName, float params) {
        if (mReactContext == null) {
            return;
        }
        if (mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    private void sendEvent(String eventName, boolean params) {
        if (mReactContext == null) {
            return;
        }
        if (mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    private void sendEvent(String eventName, WritableNativeMap params) {
        if (mReactContext == null) {
            return;
        }
        if (mReactContext.hasActiveCatalystInstance()) {
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Maps two stages onto one 0 to 1 bar. For progress from 0 to 1, the download stage fills 0 to
     * 0.2 and any other stage fills 0.2 to 1.0. For example, progress 0.5 gives 0.1 while
     * downloading and 0.2 + 0.4 = 0.6 otherwise.
     */
    @Override
    public void lpavsOTAUpgrading(int progressState, float progress) {
        Log.i("lpavsOTAUpgrading", "type = " + progressState + " , progress = " + progress);
        if (progressState == LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING) {
            sendEvent("LPAVSOTAUpdatingProgressNotify", progress * 0.2f);
        } else {
            sendEvent("LPAVSOTAUpdatingProgressNotify", 0.2f + progress * 0.8f);
        }
    }

    @Override
    public void lpavsOTAUpgradeSuccess() {
        // The payload is only true; JS tells the outcome apart by the event name.
        sendEvent("LPAVSOTAUpdateSuccessNotify", true);
    }

    @Override
    public void lpavsOTAUpgradeFailedError(int errorState) {
        // errorState is an int, so Java selects the float overload of sendEvent by widening. JS
        // receives a number it can match against lp_avs_upgrading_error_state.
        sendEvent("LPAVSOTAUpdateFailedErrorNotify", errorState);
    }

    @Override
    public void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity otaNotifyEntity) {
        // Sends the same fields as a check reply, except releaseDate. A null entity sends no
        // event.
        if (otaNotifyEntity != null) {
            WritableNativeMap information = new WritableNativeMap();
            information.putString("type", otaNotifyEntity.getType());
            information.putString("mainVersion", otaNotifyEntity.getMainVersion());
            information.putString("subVersion", otaNotifyEntity.getSubVersion());
            information.putString("newMainVersion", otaNotifyEntity.getNewMainVersion());
            information.putString("newSubVersion", otaNotifyEntity.getNewSubVersion());
            information.putBoolean("reboot", otaNotifyEntity.isReboot());
            WritableNativeMap releaseNote = new WritableNativeMap();
            OtaEntity.ReleaseNoteBean releaseNoteBean = otaNotifyEntity.getReleaseNote();
            if (releaseNoteBean != null) {
                releaseNote.putString("zh-Hans", releaseNoteBean.getZhHans());
                releaseNote.putString("en", releaseNoteBean.getEn());
            }
            information.putMap("releaseNote", releaseNote);

            sendEvent("LPAVSOTAManagerCanUpgradeNotify", information);
        }
    }

    @ReactMethod
    public void uploadAMAEmail(String email, final Callback callback) {
        if (deviceInformation != null) {
            String appName = MainApplication.instance.getAppName();
            String appVersion = MainApplication.instance.getAppVersion();
            List<HttpClient.Header> headers = new ArrayList<>();
            // The User-Agent is "appName/appVersion", both taken from the application instance.
            headers.add(new HttpClient.Header("User-Agent", appName + "/" + appVersion));
            // Joins the main and sub versions with a dot; for example, main 2 and sub 15 give
            // "2.15".
            String firmwareVersion = deviceInformation.getMainVersion() + "." + deviceInformation.getSubVersion();
            String model = deviceInformation.getProject();
            String mac = deviceInformation.getMac();
            // The form fields reuse the HttpClient.Header name-value type and are added in the
            // order mac, model, firmware_version, email.
            List<HttpClient.Header> bodyArgs = new ArrayList<>();
            bodyArgs.add(new HttpClient.Header("mac", mac));
            bodyArgs.add(new HttpClient.Header("model", model));
            bodyArgs.add(new HttpClient.Header("firmware_version", firmwareVersion));
            bodyArgs.add(new HttpClient.Header("email", email));

            HttpClient.post(MainApplication.instance.getString(R.string.post_email_subscribe_to_upgrade_url), new HttpClient.HttpCallback<Response2>() {
                @Override
                public void onSuccess(Response2 response) {
                    // The body is only logged; any response that reaches onSuccess counts as state
                    // 0, whatever it contains.
                    Log.i("uploadAMAEmail", response.body);
                    WritableNativeMap information = new WritableNativeMap();
                    information.putInt("state", 0);
                    callback.invoke(information);
                }

                @Override
                public void onFailure(Exception e) {
                    Log.i("uploadAMAEmail", "onFailure");
                    WritableNativeMap information = new WritableNativeMap();
                    information.putInt("state", -1);
                    callback.invoke(information);
                }
            }, headers, bodyArgs);
        } else {
            Log.i("uploadAMAEmail", "deviceInformation == null");
            WritableNativeMap information = new WritableNativeMap();
            information.putInt("state", -1);
            callback.invoke(information);
        }
    }
}
