/*
 * Bridges a Bluetooth LE device manager to React Native JavaScript. JS calls for scan, connect,
 * disconnect and state queries are forwarded to the shared BT manager, and results come back as
 * device events. Discovery results from the device listener are kept in a list that scan clears
 * and connectPeripheralWithUUID searches by address, so a connect only reaches a device found
 * since the last scan. Connection state reaches JS through a broadcast receiver and on every host
 * resume. Whenever the state is connected, the OTA module's listener is registered, retrying until
 * that module exists. The receiver and device listener are registered in the constructor and
 * removed when the catalyst instance is destroyed.
 */
package com.dramevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrcallback.DeviceInfoCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves JS under the name returned by getName, and listens to the host lifecycle so it can
 * re-send the state on resume.
 */
public class LPAVSBTManagerRN extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private final ReactApplicationContext mReactContext;
    private final LPAVSManager lpavsManager;
    private final LPAVSBTManager lpavsbtManager;
    private final LPAVSPlayer mZentaLiaAVSPlayer;
    /**
     * Tied to the main looper, so delayed OTA registration and device-information retries run on
     * the UI thread.
     */
    private Handler mHandler=new Handler(Looper.getMainLooper());
    /**
     * Holds named devices reported since the last scan call, in discovery order. Entries are
     * appended as reported, without checking for an existing address. Read on connect to turn a JS
     * identifier back into a device object.
     */
    private ArrayList<BaseDevice> bleDevices=new ArrayList<>();
    /**
     * Registered in the constructor and unregistered in onCatalystInstanceDestroy.
     */
    private final StateChangeReceiver mStateChangeReceiver = new StateChangeReceiver();

    /**
     * Forwards BT manager callbacks to JS. Scan start and stop and state changes become
     * LPAVSMessageNoteNotify events carrying a type and a message. Discovered devices go out as a
     * separate discovery event.
     */
    private DeviceListener mDeviceListener = new DeviceListener() {
        @Override
        public void onStartScan() {
            Log.i("bleState","[BLE] StartScan");
            WritableNativeMap event = new WritableNativeMap();
            event.putString("type", "normal");
            event.putString("message", "[BLE] StartScan");
            sendMessageNoteNotify(event);
        }

        @Override
        public void onStopScan() {
            Log.i("bleState","[BLE] StopScan");
            WritableNativeMap event = new WritableNativeMap();
            event.putString("type", "normal");
            event.putString("message", "[BLE] StopScan");
            sendMessageNoteNotify(event);
        }

        @Override
        public void onFound(BaseDevice baseDevice) {
            Log.i("--- onFound",baseDevice.getName()+" : "+baseDevice.getAddress());
            // Unnamed devices are skipped, so JS never sees them and connectPeripheralWithUUID
            // cannot reach them.
            if(!TextUtils.isEmpty(baseDevice.getName())) {
                Log.i("onFound",baseDevice.getName()+" : "+baseDevice.getAddress());
                bleDevices.add(baseDevice);
                WritableNativeMap discoveredNode = new WritableNativeMap();
                discoveredNode.putString("name", baseDevice.getName());
                // The address serves as the identifier that JS later passes back to
                // connectPeripheralWithUUID.
                discoveredNode.putString("identifier", baseDevice.getAddress());
                if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
                    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPVSBTManagerDiscoverPeripheralsNotify", discoveredNode);
                }
            }

        }

        @Override
        public void onStateChanged(BaseDevice baseDevice) {
            if(baseDevice ==null)return;

            // Checks run in order: connected, then connecting. Any other state, including a plain
            // disconnected device, is sent with type warning and the Connect Error message.
            if(baseDevice.isConnected()){
                WritableNativeMap event = new WritableNativeMap();
                event.putString("type", "normal");
                event.putString("message", "[BLE] Connected");
                sendMessageNoteNotify(event);

            }else if(baseDevice.isConnecting()){

                WritableNativeMap event = new WritableNativeMap();
                event.putString("type", "normal");
                event.putString("message", "[BLE] Connecting");
                sendMessageNoteNotify(event);
            }else{
                WritableNativeMap event = new WritableNativeMap();
                event.putString("type", "warning");
                event.putString("message", "[BLE] Connect Error");
                sendMessageNoteNotify(event);
            }
        }
    };

    /**
     * The device listener is registered last because it needs lpavsbtManager, which is fetched
     * from the shared LPAVSManager instance first.
     */
    public LPAVSBTManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mReactContext.addLifecycleEventListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentalia.LPVSBTManagerStateChangeNotify");
        // Priority only affects ordered broadcasts; it puts this receiver ahead of others for that
        // action.
        filter.setPriority(Integer.MAX_VALUE);
        mReactContext.registerReceiver(mStateChangeReceiver, filter);
        lpavsManager = LPAVSManager.getInstance(mReactContext);
        lpavsbtManager = lpavsManager.getBtManager();
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();
        lpavsbtManager.registerListener(mDeviceListener);
    }

    @Override
    public String getName() {
        return "LPAVSBTManagerRN";
    }

    /**
     * Exposes the state codes to JS as lp_ble_state, so JS can compare the numbers from getState
     * and the state-change event against names. The values 0 to 6 are written here as literals,
     * not read from LpBleState.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String,Object> constants = new HashMap<>();
        Map<String,Object> lp_ble_state_code = new HashMap<>();

        lp_ble_state_code.put("lp_ble_state_connected",0);
        lp_ble_state_code.put("lp_ble_state_not_connected",1);
        lp_ble_state_code.put("lp_ble_state_connecting",2);
        lp_ble_state_code.put("lp_ble_state_invalid",3);
        lp_ble_state_code.put("lp_ble_state_nobt",4);
        lp_ble_state_code.put("lp_ble_state_bt_unpower",5);
        lp_ble_state_code.put("lp_ble_state_connect_timeout",6);

        constants.put("lp_ble_state",lp_ble_state_code);
        return constants;
    }
    /**
     * Answers asynchronously when the BT manager's DeviceInfoCallback fires. The callback receives
     * null first and a map with DeviceName, MainVersion and SubVersion second. A null information
     * object fills all three fields with the string Unknow instead of reporting an error.
     */
    @ReactMethod
    @UiThread
    public void getDeviceInformation(final Callback callback){
        lpavsbtManager.getDeviceInformation(new DeviceInfoCallback() {

            @Override
            public void onDeviceInfoReceived(DeviceInformation information) {
                if(information !=null) System.out.println(information.toString());
                WritableNativeMap deviceInfo = new WritableNativeMap();
                      if(information ==null){
                          deviceInfo.putString("DeviceName", "Unknow");
                          deviceInfo.putString("MainVersion", "Unknow");
                          deviceInfo.putString("SubVersion", "Unknow");
                      }else {
                          // Hands the information to the OTA module, retrying every 500 ms until that
                          // module exists; JS is answered at once.
                          new Runnable() {
                              @Override
                              public void run() {
                                  if (LPAVSOTAManagerRN.getInstance() == null) {
                                      mHandler.postDelayed(this, 500);
                                  } else {
                                      LPAVSOTAManagerRN.getInstance().setDeviceInformation(information);
                                  }
                              }
                          }.run();
                          deviceInfo.putString("DeviceName", information.getDeviceName());
                          deviceInfo.putString("MainVersion", information.getMainVersion());
                          deviceInfo.putString("SubVersion", information.getSubVersion());
                      }
                callback.invoke(null,deviceInfo);

            }
        });
     }

    /**
     * Answers with the manager's numeric state. When that state is connected, the OTA listener is
     * registered before JS is answered, so a query can start OTA registration as well as the
     * broadcast can.
     */
    @ReactMethod
    public void getState(final Callback callback) {
        Log.i("getLpBleState",""+lpavsbtManager.getState());
        if (lpavsbtManager.getState() == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED) {
            registeOTAManagerListener();
        }
        callback.invoke(lpavsbtManager.getState());
    }

    @ReactMethod
    public void scan() {
        // Clearing first means identifiers from an earlier scan no longer connect.
        bleDevices.clear();
        lpavsbtManager.startScan();
    }

    @ReactMethod
    public void stopScan() {
        lpavsbtManager.stopScan();
    }

    @ReactMethod
    public void connectPeripheralWithUUID(String uuid){
        // Runs a linear search by address over the current scan list. Every matching entry is
        // passed to connect, and an unknown identifier does nothing.
        for(int i=0;i<bleDevices.size();i++){
           if(bleDevices.get(i).getAddress().equals(uuid)){
               lpavsbtManager.connect(bleDevices.get(i));
               Log.i("uuid",uuid);
           }
        }
    }

    @ReactMethod
    public void disconnect(){
        lpavsbtManager.disconnect();
    }
	
    /**
     * Both emit helpers drop the event silently when no JS instance is active, for example before
     * the bridge is ready or after teardown.
     */
    private void sendEvent(String eventName, int state) {
		if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
			mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, state);
		}
	}
	
	private void sendMessageNoteNotify(WritableNativeMap event) {
		if (mReactContext != null && mReactContext.hasActiveCatalystInstance()) {
			mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LPAVSMessageNoteNotify", event);
		}
	}

    /**
     * A non-static inner class, so it can call the module's emit and OTA helpers directly.
     */
    class StateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.zentalia.LPVSBTManagerStateChangeNotify".equals(intent.getAction())) {
				// -1 is the default when the extra is missing, and such broadcasts are ignored.
				int state = intent.getIntExtra("com.zentalia.lpvr.blelib.manager.BT_STATE", -1);
				if (state != -1) {
                    if (state == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED) {
                        registeOTAManagerListener();
                    }
					sendEvent("LPVSBTManagerStateChangeNotify", state);
					Log.i("StateChangeNotify", "LPVSBTManagerStateChangeNotify="+state);
				}
            }
        }
    }

	@Override
	public void onHostResume() {
		// Sends the current state each time the host resumes, so JS has it without waiting for the
		// next broadcast.
		sendEvent("LPVSBTManagerStateChangeNotify", lpavsbtManager.getState());
		Log.i("StateChangeNotify", "LPVSBTManagerStateChangeNotify=" + lpavsbtManager.getState());
	}

	@Override
	public void onHostPause() {
	}

	@Override
	public void onHostDestroy() {

	}

	@Override
	public void onCatalystInstanceDestroy() {
		// Undoes both registrations made in the constructor, so the receiver and listener stop
		// calling into this torn-down module.
		mReactContext.unregisterReceiver(mStateChangeReceiver);
		lpavsbtManager.unRegisterListener(mDeviceListener);
	}

    // Retries every 500 ms until the OTA module instance exists
    private void registeOTAManagerListener() {
            if (LPAVSOTAManagerRN.getInstance() == null) {
                // Each retry calls this method again, so every attempt re-checks the instance,
                // with no limit on attempts. getState and the receiver can each start their own
                // retry chain.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registeOTAManagerListener();
                    }
                },500);
            } else {
                LPAVSOTAManagerRN.getInstance().registeOTAManagerListener();
            }

    }

}
