/*
 * Gives the IoT side the state and access token of the account owned by LPAVSManager, keeping no
 * account data of its own. Token requests run on the cached thread pool.
 */
package com.zentalia.lpvr.iotlib;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

/**
 * IOT账号：使用 Alexa 账号登录状态与 AccessToken
 */
public class LPAWSIOTAccount {

    private final Context context;

    public LPAWSIOTAccount(@NonNull Context context, LPAWSIOTManager manager) {
        this.context = context.getApplicationContext();
    }

    /**
     * 账号状态，与 Alexa 账号相同：0 有效，1 失效，2 未登录
     */
    public int getAccountState() {
        // Looked up on each call, so it follows log-ins and log-outs made elsewhere.
        return LPAVSManager.getInstance(context).getAccount().getState();
    }

    /**
     * 在后台线程获取 Alexa AccessToken，结果通过 callback 回调
     */
    public void requestToken(@NonNull final LPAWSIOTManager.TokenCallback callback) {
        // The TokenCallback is called from inside checkLoggedIn's callbacks, so it runs on
        // whichever thread that reports on, not necessarily the main one.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                LPAVSManager.getInstance(context).getAccount().checkLoggedIn(new AvsAccountStateCallback() {
                    @Override
                    public void onAccountValid(String token) {
                        callback.onToken(token);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onAccountNotLogin() {
                        callback.onNotLoggedIn();
                    }
                });
            }
        });
    }
}
