/*
 * Exposes the media player of the shared LPAVSManager to React Native JS. Transport controls and
 * volume are forwarded one-to-one, and getters answer through callbacks. Player state changes
 * arrive as system broadcasts. A receiver registered in the constructor and unregistered in
 * onCatalystInstanceDestroy turns each one into an LPVSPlayerStateChangeNotify device event, whose
 * integer JS decodes with the lp_player_state constants.
 */
package com.dramevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;

import java.util.HashMap;
import java.util.Map;

public class LPAVSPlayerRN extends ReactContextBaseJavaModule {

    private final ReactApplicationContext mReactContext;
    private final LPAVSManager lpavsManager;
    private final LPAVSPlayer zentaLiaAVSPlayer;
    /**
     * Created together with the module, so the same instance is registered in the constructor and
     * unregistered on teardown; Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private final PlayerStateReceiver playerStateReceiver = new PlayerStateReceiver();
    private static final String PLAYER_STATE_CHANGE_RECEIVER_ACTION = "com.zentalia.LPVSPlayerStateChangeNotify";

    public LPAVSPlayerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        IntentFilter playerStateFilter = new IntentFilter();
        playerStateFilter.addAction(PLAYER_STATE_CHANGE_RECEIVER_ACTION);
        // Maximum priority matters only for ordered broadcasts, where this receiver is offered the
        // intent before lower-priority receivers.
        playerStateFilter.setPriority(Integer.MAX_VALUE);
        // The registration lasts until onCatalystInstanceDestroy; a broadcast in that window
        // reaches JS only if the JS runtime is active when it arrives.
        mReactContext.registerReceiver(playerStateReceiver, playerStateFilter);
        lpavsManager = LPAVSManager.getInstance(reactContext);
        zentaLiaAVSPlayer = lpavsManager.getPlayer();
    }

    @Override
    public String getName() {
        return "LPAVSPlayerRN";
    }

    @Override
    public Map<String, Object> getConstants() {
        // These codes are the integers carried by LPVSPlayerStateChangeNotify events, exported so
        // JS can compare them by name.
        Map<String, Object> constants = new HashMap();
        Map<String, Object> lpPlayerStateMap = new HashMap();
        lpPlayerStateMap.put("lp_player_state_idle", 0);
        lpPlayerStateMap.put("lp_player_state_playing", 1);
        lpPlayerStateMap.put("lp_player_state_stopped", 2);
        lpPlayerStateMap.put("lp_player_state_paused", 3);
        lpPlayerStateMap.put("lp_player_state_bufferUnderrun", 4);
        lpPlayerStateMap.put("lp_player_state_finished", 5);
        constants.put("lp_player_state", lpPlayerStateMap);
        return constants;
    }

    // 暂停
    @ReactMethod
    public void pause() {
        zentaLiaAVSPlayer.pause();
    }

    // 恢复
    @ReactMethod
    public void play() {
        zentaLiaAVSPlayer.play();
    }

    // 下一首
    @ReactMethod
    public void next() {
        zentaLiaAVSPlayer.next();
    }

    // 上一首
    @ReactMethod
    public void previous() {
        zentaLiaAVSPlayer.previous();
    }

    // 调整设备音量
    @ReactMethod
    public void setVolume(int volume) {
        // The volume is passed through unchanged; this method checks no range.
        zentaLiaAVSPlayer.setCurrentVolume(volume);
    }

    @ReactMethod
    public void getIsPlaying(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.isPlaying());
    }

    @ReactMethod
    public void getDuration(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getDuration());
    }

    @ReactMethod
    public void getCurrentTime(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getCurrentTime());
    }

    @ReactMethod
    public void getVolume(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getVolume());
    }

    @ReactMethod
    public void getState(Callback callback) {
        callback.invoke(zentaLiaAVSPlayer.getState());
    }

    @ReactMethod
    public void getCurrentMusicInfo(Callback callback) {
        if (MainApplication.instance.getCurrentMusicInfo() != null) {
            callback.invoke(MainApplication.instance.getCurrentMusicInfo());
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Undoes the constructor's registration so the receiver does not outlive the bridge.
        mReactContext.unregisterReceiver(playerStateReceiver);
    }

    private void sendEvent(String eventName, int params) {
        if (mReactContext == null) {
            return;
        }
        if (mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    class PlayerStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYER_STATE_CHANGE_RECEIVER_ACTION.equals(action)) {
                // An intent without the extra yields the -1 default and is dropped instead of
                // being forwarded as a state.
                int playerState = intent.getIntExtra("com.zentalia.lpvr.avslib.PLAYER_STATE", -1);
                if (playerState != -1) {
                    sendEvent("LPVSPlayerStateChangeNotify", playerState);
                }
            }
        }
    }
}
