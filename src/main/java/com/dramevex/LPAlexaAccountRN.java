/*
 * Connects the voice-service account of the shared LPAVSManager to React Native JS. login, logout
 * and getState answer through callbacks, with numeric codes that JS decodes through the tables in
 * getConstants. Account changes reach JS as LPVSAccountStateChangeNotify events from two sources.
 * One is a broadcast receiver registered in the constructor and removed in
 * onCatalystInstanceDestroy. The other is a lifecycle listener that resends the current state each
 * time the host resumes.
 */
package com.dramevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;

import java.util.HashMap;
import java.util.Map;

public class LPAlexaAccountRN extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private ReactApplicationContext mReactContext;
    private LPAVSManager lpavsManager;
    private LPAlexaAccount lpAlexaAccount;
    private LPAVSPlayer mZentaLiaAVSPlayer;
    private final AccountStateReceiver mAccountStateReceiver = new AccountStateReceiver();
    public LPAlexaAccountRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        // Registering as a lifecycle listener is what makes onHostResume run when the host
        // activity returns.
        mReactContext.addLifecycleEventListener(this);
        IntentFilter accountStateFilter = new IntentFilter();
        accountStateFilter.addAction("com.zentalia.LPVSAccountStateChangeNotify");
        accountStateFilter.setPriority(Integer.MAX_VALUE);
        // This same receiver instance is the one removed in onCatalystInstanceDestroy. Maximum
        // priority only affects ordered broadcasts.
        mReactContext.registerReceiver(mAccountStateReceiver, accountStateFilter);
        lpavsManager = LPAVSManager.getInstance(reactContext);
        lpAlexaAccount = lpavsManager.getAccount();
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();

    }

    @Override
    public String getName() {
        return "LPAlexaAccountRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        // The login and logout tables give the codes passed as the second callback argument. The
        // account-state table gives the integers sent by getState and by the state events.
        Map<String, Object> constants = new HashMap();
        Map<String, Object> lpAlexaAuthResultMap = new HashMap();
        lpAlexaAuthResultMap.put("lp_alexa_auth_success", 0);
        lpAlexaAuthResultMap.put("lp_alexa_auth_fail", 1);
        lpAlexaAuthResultMap.put("lp_alexa_auth_usercancel", 2);
        Map<String, Object> lpAlexaLogoutResultMap = new HashMap();
        lpAlexaLogoutResultMap.put("lp_alexa_logout_success", 0);
        lpAlexaLogoutResultMap.put("lp_alexa_logout_fail", 1);
        Map<String, Object> lpAlexaAccountStateMap = new HashMap();
        lpAlexaAccountStateMap.put("lp_alexa_account_valid", 0);
        lpAlexaAccountStateMap.put("lp_alexa_account_invalid", 1);
        lpAlexaAccountStateMap.put("lp_alexa_account_notlogin", 2);
        constants.put("lp_alexa_auth_result", lpAlexaAuthResultMap);
        constants.put("lp_alexa_logout_result", lpAlexaLogoutResultMap);
        constants.put("lp_alexa_account_state", lpAlexaAccountStateMap);
        return constants;
    }

    /**
     * Alexa账号登录
     */
    @ReactMethod
    public void login(Callback callback) {
        // Each outcome invokes the callback with a null first argument and a code as the second,
        // following lp_alexa_auth_result: 0 for success, 1 for error, 2 for user cancel. The
        // exception from onError is not passed to JS.
        lpAlexaAccount.logIn(new AuthorizationCallback() {
            @Override
            public void onSuccess() {
                callback.invoke(null, 0);
            }
            @Override
            public void onError(Exception e) {
                callback.invoke(null, 1);
            }
            @Override
            public void onCancel() {
                callback.invoke(null, 2);
            }
        });
    }

    /**
     * Alexa账号登出
     */
    @ReactMethod
    public void logout(Callback callback) {
        lpAlexaAccount.logOut();
        // The reply is sent as soon as logOut returns, and its code is always 0.
        callback.invoke(null, 0);
    }

    /**
     * 获取Alexa账号状态
     */
    @ReactMethod
    public void getState(Callback callback) {
        callback.invoke(lpAlexaAccount.getState());
    }

    /**
     * Drops the event when the JS runtime has no active catalyst instance.
     */
    private void sendEvent(String eventName, int params) {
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
     * 接收账号状态变化的广播
     */
    class AccountStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentalia.LPVSAccountStateChangeNotify".equals(action)) {
                // An intent without the extra yields the -1 default and is ignored, so only real
                // state codes reach JS.
                int accountState = intent.getIntExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE", -1);
                if (accountState != -1) {
                    sendEvent("LPVSAccountStateChangeNotify", accountState);
                }
            }
        }
    }

    @Override
    public void onHostResume() {
        // Resending the current state on resume keeps JS up to date after the app returns to the
        // foreground, even if an earlier change event was dropped because the JS runtime was not
        // active.
        sendEvent("LPVSAccountStateChangeNotify", lpAlexaAccount.getState());
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Pairs with the receiver registration in the constructor, so no broadcasts are handled
        // after the bridge is torn down.
        mReactContext.unregisterReceiver(mAccountStateReceiver);
    }
}
