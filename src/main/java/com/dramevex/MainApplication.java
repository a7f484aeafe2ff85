/*
 * Configures LPAVSManager for BLE when the app is created and listens to its AVS messages, keeping
 * only the latest LPAVSRenderPlayerInfo. The React side reaches this object through the static
 * instance: getPackages supplies the module package, and getCurrentMusicInfo turns the stored
 * player info into a bridge map on demand. The listener writes playerInfo on whatever thread the
 * manager calls it from, while getCurrentMusicInfo reads it on the caller's thread, which is why
 * the field is volatile.
 */
package com.dramevex;

import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.Collections;
import java.util.List;

/**
 * The app: starts the SDK over BLE, keeps the last player info for JS and gives the React Native
 * host the package of the SDK's modules.
 */
public class MainApplication extends BaseCoreApplication {
    /**
     * Null until onCreate runs; it is assigned after the superclass onCreate, so the base class's
     * own setup has already happened by then.
     */
    public static MainApplication instance;

    /**
     * Replaced whole by each player-info message and never cleared here, so it keeps the last one
     * seen until another arrives.
     */
    private volatile LPAVSRenderPlayerInfo playerInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LPAVSManager lpavsManager = LPAVSManager.getInstance(this);
        // The modules take the Bluetooth manager in their constructors, and it exists only once
        // the transport is chosen.
        lpavsManager.setProtocolType(LPAVSManager.LpAvsProtocolType.LP_AVS_PROTOCOL_BLE);
        // Only LPAVSRenderPlayerInfo messages are kept; every other message, and the speech,
        // recorder and meter callbacks, are ignored.
        lpavsManager.registerAVSListener(new AVSListener() {
            @Override
            public void zentaLiaAVSMessageCome(LPAVSMessage message) {
                if (message instanceof LPAVSRenderPlayerInfo) {
                    playerInfo = (LPAVSRenderPlayerInfo) message;
                }
            }

            @Override
            public void zentaLiaAVSSpeechStateChange(int state) {
            }

            @Override
            public void lpAvsRecorderModeRecord() {
            }

            @Override
            public void lpAvsRecorderModePlayback() {
            }

            @Override
            public void recordMeterLevel(float level) {
            }
        });
    }

    /**
     * The packages whose modules the React Native host registers.
     */
    public List<ReactPackage> getPackages() {
        // A new package on every call, so each host that asks creates its own module instances.
        return Collections.<ReactPackage>singletonList(new LPAVSReactPackage());
    }

    /**
     * The last player info as a new bridge map on each call (a map crosses the bridge only once);
     * null while there is none.
     */
    public WritableMap getCurrentMusicInfo() {
        // Read once into a local, so every field of the map comes from the same message even if a
        // newer one arrives part-way through.
        LPAVSRenderPlayerInfo info = playerInfo;
        if (info == null) {
            return null;
        }
        WritableNativeMap map = new WritableNativeMap();
        map.putString("header", info.getHeader());
        map.putString("title", info.getTitle());
        map.putString("titleSubtext1", info.getTitleSubtext1());
        map.putString("titleSubtext2", info.getTitleSubtext2());
        map.putString("provider", info.getProvider());
        // The bridge takes no long.
        map.putDouble("mediaLengthInMilliseconds", info.getMediaLengthInMilliseconds());
        // The image is optional: without one, the map has no image key at all rather than a null
        // entry.
        LPAVSImage image = info.getImage();
        if (image != null) {
            WritableNativeMap imageMap = new WritableNativeMap();
            imageMap.putString("url", image.getUrl());
            imageMap.putInt("widthPixels", image.getWidthPixels());
            imageMap.putInt("heightPixels", image.getHeightPixels());
            map.putMap("image", imageMap);
        }
        map.putBoolean("previousEnabled", info.isPreviousEnabled());
        map.putBoolean("playPauseEnabled", info.isPlayPauseEnabled());
        map.putBoolean("nextEnabled", info.isNextEnabled());
        map.putBoolean("previousSelected", info.isPreviousSelected());
        map.putBoolean("playPauseSelected", info.isPlayPauseSelected());
        map.putBoolean("nextSelected", info.isNextSelected());
        return map;
    }

    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainApplication", "getAppVersion", e);
            // The version is empty text, never null, when the package manager cannot find this
            // app's own package.
            return "";
        }
    }
}
