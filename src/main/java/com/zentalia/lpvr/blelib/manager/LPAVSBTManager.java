/*
 * Abstract base for a headset link manager. Subclasses supply the transport (connect, scan, send,
 * disconnect), and this class keeps one connection state, broadcasts every change inside the app,
 * and reacts to adapter and headset-profile events. When the system reports a headset connection,
 * the HEADSET profile proxy gives the device address. Then, depending on LPAVSManager's protocol
 * type, a scan, a direct connect or an immediate connected state follows. Packets that subclasses
 * pass to handleReceivedData are answered, forwarded, or reassembled into a device-information
 * JSON, which is matched against an asset device list, optionally checked over HTTP, and applied
 * to the account and OTA manager. SCO recording start and stop run through the main-thread
 * handler.
 */
package com.zentalia.lpvr.blelib.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.ota.ActionOtaManager;
import com.zentalia.lpvr.blelib.ota.BESOtaManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.blelib.spp.SppDevice;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.CheckMacBean;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.DeviceListEntity;
import com.zentalia.lpvr.lpvrcallback.DeviceInfoCallback;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpListener;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * ClassName LPAVSBTManager
 * Description  管理蓝牙的连接、断开、发送/接收数据、查询设备信息等，
 * 负责触发蓝牙设备本机的状态变化，发送广播给应用
 */
public abstract class LPAVSBTManager {
    /**
     * Action of the broadcast sent by every setState call; the new LpBleState value travels in the
     * int extra named by BT_STATE.
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSBTManagerStateChangeNotify";
    public static final String BT_STATE = "com.zentalia.lpvr.blelib.manager.BT_STATE";
    /**
     * Action of the broadcast carrying pass-through payloads from the device; the bytes, with
     * their four-byte frame header removed, are in the extra named by BLE_PASS.
     */
    public static final String ACTION_BLE_PASS = "com.zentalia.LPVSBTManagerBLEPassNotify";
    public static final String BLE_PASS = "com.zentalia.lpvr.blelib.manager.BLE_PASS";
    public static final String IOT_RECONNECT_MAC = "iot_reconnect_mac";
    /**
     * Current transport device. For SppManager subclasses it is built in the headset proxy
     * callback; other subclasses are expected to set it themselves.
     */
    protected BaseDevice device;
    protected Context context;
    protected List<DeviceListener> listeners = new ArrayList<>();
    private BluetoothManager bluetoothManager;
    protected BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice connectedDevice;
    private final Object lock = new Object();
    /**
     * Starts as NOT_CONNECTED, but the constructor may overwrite it at once with CONNECTED
     * (protocol 4) or BT_UNPOWER (adapter off).
     */
    private int state = LpBleState.LP_BLE_STATE_NOT_CONNECTED;
    public final static int REQUEST_ENABLE_BT = 1;
    private LPAVSOTAManager otaManager;
    /**
     * Callers waiting for device information; getDeviceInformation queues them and
     * handleReceivedData drains them once a full JSON has been parsed.
     */
    protected List<DeviceInfoCallback> infoCallbacks = new ArrayList<>();
    /**
     * Handler message codes. BT_CONNECTED and BT_DISCONNECTED are posted by the state receiver;
     * CONNECT_TIMEOUT is expected to be posted with a delay by subclasses when a connect starts.
     */
    public final static int BT_CONNECTED = 666;
    public final static int BT_DISCONNECTED = 444;
    public final static int CONNECT_TIMEOUT = 999;
    private HfpListener hfpListener;
    /**
     * Reassembly state for the device-information reply. expectedLength counts the whole reply
     * including its four-byte header, receivedLength counts bytes appended so far, and
     * deviceInfoReady becomes true only when they match exactly.
     */
    protected boolean receiving;
    protected boolean deviceInfoReady;
    protected int expectedLength;
    protected int receivedLength;
    protected StringBuilder jsonBuffer;
    /**
     * Set by onInvalidDevice so that the next IDLE report from the transport turns into
     * LP_BLE_STATE_INVALID instead of NOT_CONNECTED.
     */
    protected boolean invalidDevice;
    /**
     * Address of the connected headset with its colons removed; cleared on disconnect and adapter
     * off, and copied into parsed DeviceInformation.
     */
    protected String macAddress;
    protected boolean disconnectRequested;
    /**
     * Main-looper handler, so everything it runs, including the listener callbacks it triggers,
     * happens on the UI thread no matter which thread posted the message.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fires only if the link has not reached CONNECTED by the time the delayed message
                // arrives; a late timeout after a successful connect is ignored.
                case CONNECT_TIMEOUT:
                    if (getState() != LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED) {
                        setState(LpBleState.LP_BLE_STATE_CONNECT_TIMEOUT);
                        break;
                    }
                    // Returns before super.handleMessage, which is harmless because the base
                    // Handler implementation does nothing.
                    return;
                // A headset link came up, so the profile proxy is requested again; its
                // onServiceConnected then reads the new device and starts the protocol-specific
                // connect path.
                case BT_CONNECTED:
                    bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
                    break;
                // Full teardown after the headset link dropped: the proxy is closed, the transport
                // disconnected, and the address, reassembly buffer and pending info callbacks are
                // discarded so stale data cannot reach the next device.
                case BT_DISCONNECTED:
                    closeHeadsetProfile();
                    setState(LpBleState.LP_BLE_STATE_NOBT);
                    disconnect();
                    macAddress = "";
                    jsonBuffer = null;
                    deviceInfoReady = false;
                    infoCallbacks.clear();
                    break;
                // Posted 200 ms after SCO audio connects, so the listener starts recording only
                // once routing has had time to settle.
                case 222:
                    if (hfpListener != null) {
                        hfpListener.onHfpStart();
                    }
                    break;
                // Stop loop: SCO is stopped, and while the audio manager still reports SCO on, the
                // message re-posts itself every 30 ms. onHfpStop is called only after SCO is
                // really off. Removing pending copies first keeps a single loop running.
                case 111:
                    stopSco();
                    System.out.println("STOP_SCO   ========== " + audioManager.isBluetoothScoOn());
                    if (audioManager != null && audioManager.isBluetoothScoOn()) {
                        if (handler.hasMessages(111)) {
                            handler.removeMessages(111);
                        }
                        handler.sendEmptyMessageDelayed(111, 30);
                    } else {
                        if (hfpListener != null) {
                            hfpListener.onHfpStop();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private BluetoothStateBroadcastReceiver stateReceiver;
    private BluetoothHeadset headset;
    /**
     * Receives the HEADSET profile proxy requested by the constructor and by BT_CONNECTED. The
     * proxy is kept in headset so closeHeadsetProfile can release it.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            System.out.println("onServiceDisconnected");
            if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            System.out.println("onServiceConnected");
            // Only the first connected headset is used. Protocols 0 and 1 scan for the matching
            // device and report NOT_CONNECTED until the transport connects, protocol 3 connects
            // straight over the new SppDevice, and protocol 2 is treated as connected right away.
            // Any other value leaves the state unchanged.
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices = headset.getConnectedDevices();
                if (devices != null && !devices.isEmpty()) {
                    BluetoothDevice connectedDevice = devices.get(0);
                    if (connectedDevice != null) {
                        LPAVSBTManager.this.connectedDevice = connectedDevice;
                        // The colons are stripped, leaving twelve hex characters, the form later
                        // attached to DeviceInformation.
                        macAddress = connectedDevice.getAddress().replace(":", "");
                        System.out.println(macAddress);
                        if (LPAVSBTManager.this instanceof SppManager) {
                            // The device is replaced only for SppManager subclasses, so the
                            // protocol 3 connect below is skipped when this is not an SppManager
                            // and no device was set before.
                            device = new SppDevice((SppManager) LPAVSBTManager.this, connectedDevice);
                        }
                        if (LPAVSManager.getInstance(context).getProtocolType() == 0 || LPAVSManager.getInstance(context).getProtocolType() == 1) {
                            if (!TextUtils.isEmpty(macAddress)) {
                                startScan();
                            }
                            setState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                        } else if (LPAVSManager.getInstance(context).getProtocolType() == 3) {
                            if (device != null) {
                                connect(device);
                            }
                        } else if (LPAVSManager.getInstance(context).getProtocolType() == 2) {
                            setState(LpBleState.LP_BLE_STATE_CONNECTED);
                        }
                    }
                }
            }
        }
    };

    /**
     * Every state change, even to the same value, is logged and broadcast, so receivers may see
     * repeated values.
     */
    protected void setState(int state) {
        this.state = state;
        Log.i("BLE_TAG", "BleManager : sdkBleStateChange = " + this.state);
        sendStateBroadcast();
    }

    public int getState() {
        return state;
    }

    /**
     * The broadcast is limited to this app's package, so only its own receivers get the state.
     */
    private void sendStateBroadcast() {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BT_STATE, getState());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void sendBLEPassBroadcast(byte[] data) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BLE_PASS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BLE_PASS, data);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Values carried in the BT_STATE extra and returned by getState.
     */
    public class LpBleState {
        public static final int LP_BLE_STATE_CONNECTED = 0;             //设备已连接
        public static final int LP_BLE_STATE_NOT_CONNECTED = 1;         //已开启蓝牙，但设备未连接
        public static final int LP_BLE_STATE_CONNECTING = 2;            //正在连接
        public static final int LP_BLE_STATE_INVALID = 3;               //连接了无效设备
        public static final int LP_BLE_STATE_NOBT = 4;                  //没有可用的蓝牙设备
        public static final int LP_BLE_STATE_BT_UNPOWER = 5;            //手机蓝牙未开启
        public static final int LP_BLE_STATE_CONNECT_TIMEOUT = 6;       //连接超时
    }

    /**
     * The application context is stored so the manager does not hold an Activity. With protocol
     * type 4 no Bluetooth monitoring is set up at all: the state is fixed at CONNECTED and neither
     * the state receiver nor the headset proxy is registered. Otherwise the adapter power is
     * checked, adapter and connection broadcasts are watched, and the headset proxy is requested
     * to pick up a headset that is already connected.
     */
    protected LPAVSBTManager(@NonNull Context context, HfpListener hfpListener) {
        this.context = context.getApplicationContext();
        this.hfpListener = hfpListener;
        if (getBluetoothManager() != null) {
            bluetoothAdapter = getBluetoothManager().getAdapter();
        }
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (LPAVSManager.getInstance(this.context).getProtocolType() == 4) {
            setState(LpBleState.LP_BLE_STATE_CONNECTED);
        } else {
            if (!isBleEnable()) {
                setState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
            }
            stateReceiver = new BluetoothStateBroadcastReceiver();
            this.context.registerReceiver(stateReceiver, createStateFilter());
            if (bluetoothAdapter != null) {
                bluetoothAdapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEADSET);
            }
        }
    }

    /**
     * Subclass contract. disconnect and connect are expected to report progress back through
     * onDeviceConnectStateChange, and received bytes through handleReceivedData.
     */
    public abstract void disconnect();

    public abstract void connect(BaseDevice device);

    public abstract void startScan();

    public abstract void stopScan();

    public abstract void sendData(byte[] data);

    /**
     * Starts SCO so the microphone input comes from the headset; HfpListener.onHfpStart signals
     * when it is ready.
     */
    public void startRecord() {
        startScoRecording();
    }

    /**
     * Read from the system in the constructor; the null checks in stopSco and the handler are
     * defensive only.
     */
    private final AudioManager audioManager;
    private BroadcastReceiver scoReceiver;

    /**
     * Any earlier SCO session and receiver are torn down first, so at most one SCO receiver is
     * registered. The receiver unregisters itself once SCO connects.
     */
    private void startScoRecording() {
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            //系统不支持蓝牙录音
            Log.i("BleManager : ", "系统不支持蓝牙录音");
        } else {
            Log.i("BleManager : ", "系统支持蓝牙录音");

            stopSco();
            unregisterScoReceiver();

            audioManager.startBluetoothSco();

            context.registerReceiver(scoReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // -1 stands for a missing extra and matches neither branch, just like the
                    // CONNECTING state.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                        // Audio is routed over SCO only after the link reports connected; routing
                        // earlier would have no effect.
                        audioManager.setBluetoothScoOn(true);
                        Log.i("BleManager : ", "Routing:" + audioManager.isBluetoothScoOn());

                        if (handler.hasMessages(222)) {
                            handler.removeMessages(222);
                        }
                        handler.sendEmptyMessageDelayed(222, 200);
                        unregisterScoReceiver();
                    } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == state && !isInitialStickyBroadcast()) {
                        // The link did not come up: try again. The last state at registration and
                        // the connecting state are not failures.
                        SystemClock.sleep(100);
                        // The retry runs inside onReceive, so the 100 ms pause happens on the
                        // thread delivering the broadcast, which for this registration is the main
                        // thread.
                        audioManager.startBluetoothSco();
                        Log.i("BleManager : ", "再次startBluetoothSco()");
                    }
                }
            }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        }
    }

    /**
     * Stops SCO only when routing reports it on, so calling this with no active session does
     * nothing.
     */
    private void stopSco() {
        if (audioManager != null && audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Nulling the field after unregistering keeps a second call from unregistering the same
     * receiver twice, which Android rejects with an exception.
     */
    private void unregisterScoReceiver() {
        if (scoReceiver != null) {
            context.unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
    }

    /**
     * Pending SCO connect handling is cancelled first, then the 30 ms stop loop in the handler
     * takes over and reports onHfpStop once SCO is off.
     */
    public void stopRecord() {
        unregisterScoReceiver();
        if (handler.hasMessages(111)) {
            handler.removeMessages(111);
        }
        handler.sendEmptyMessageDelayed(111, 30);
    }

    private void closeHeadsetProfile() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
    }

    private void unregisterStateReceiver() {
        /* 注销注册 (none was registered for protocol 4) */
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
        }
    }

    /**
     * Releases what the constructor acquired: the state receiver and the headset profile proxy.
     */
    public void releaseBtmanager() {
        unregisterStateReceiver();
        closeHeadsetProfile();
    }

    /**
     * Listens for adapter power changes and adapter connection-state changes; the action strings
     * equal BluetoothAdapter.ACTION_STATE_CHANGED and ACTION_CONNECTION_STATE_CHANGED.
     */
    private IntentFilter createStateFilter() {
        final IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");//蓝牙开关
        mIntentFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        mIntentFilter.setPriority(Integer.MAX_VALUE);
        return mIntentFilter;
    }

    //判断蓝牙是否有效
    public boolean isBleEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * check gps is open
     */
    public boolean checkGPSIsOpen() {
        // Before Android M the check is skipped and the method reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean isOpen = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return isOpen;
    }

    /**
     * Turns system Bluetooth broadcasts into state changes. Connection events are handed to the
     * handler so that the teardown and profile work run on the main looper.
     */
    public class BluetoothStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("action === ",action);
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                        int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                        Log.i("连接状态 === ", connectionState + "");
                        switch (connectionState) {
                            case BluetoothAdapter.STATE_DISCONNECTED:
                                // Removing any queued copy first means several quick disconnect
                                // events result in a single teardown.
                                if (handler.hasMessages(BT_DISCONNECTED)) {
                                    handler.removeMessages(BT_DISCONNECTED);
                                }
                                handler.sendEmptyMessage(BT_DISCONNECTED);
                                break;
                            case BluetoothAdapter.STATE_CONNECTED:
                                // A newly connected headset resets the session, reporting NOBT
                                // until the profile callback identifies the device, and the queued
                                // BT_CONNECTED then requests the headset proxy.
                                disconnect();
                                jsonBuffer = null;
                                deviceInfoReady = false;
                                infoCallbacks.clear();
                                setState(LpBleState.LP_BLE_STATE_NOBT);
                                macAddress = "";
                                if (handler.hasMessages(BT_CONNECTED)) {
                                    handler.removeMessages(BT_CONNECTED);
                                }
                                handler.sendEmptyMessage(BT_CONNECTED);
                                break;
                            default:
                                break;
                        }
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        Log.i("blueState", blueState + "");
                        switch (blueState) {
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                            // Power on does not mean a device is present, so NOBT is reported
                            // until a headset connects.
                            case BluetoothAdapter.STATE_ON:
                                setState(LpBleState.LP_BLE_STATE_NOBT);
                                break;
                            // While the adapter shuts down, the device is forced idle and scanning
                            // stops before the OFF state arrives.
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                if (device != null) {
                                    device.setConnectionState(BaseDevice.STATE_IDLE);
                                }
                                stopScan();
                                break;
                            case BluetoothAdapter.STATE_OFF:
                                macAddress = "";
                                setState(LpBleState.LP_BLE_STATE_BT_UNPOWER);
                                break;
                            default:

                        }
                        break;
                }
            }
        }
    }

    /**
     * The system enable dialog returns to the activity's onActivityResult with request code
     * REQUEST_ENABLE_BT; nothing happens if Bluetooth is already on.
     */
    public void turnOnBlueTooth(Activity activity) {
        if (!isBleEnable()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    /**
     * Only checks that the Bluetooth system service exists; it does not check that an adapter is
     * present or enabled.
     */
    public boolean initialize() {
        if (getBluetoothManager() == null) {
            Log.e("BLE_TAG","BleManager : Unable to initialize BluetoothManager.");
            return false;
        }
        return true;
    }

    /**
     * Transport callback from subclasses. On CONNECTED, only the connected command is sent to the
     * device; listeners are told later, in applyDeviceInfo, once the device has been identified.
     * IDLE caused by actionOtaDisconnect consumes the flag once and skips the state change. Other
     * IDLE reports choose between INVALID and NOT_CONNECTED and tell a BES OTA manager. Listeners
     * are notified for every non-connected state.
     */
    public void onDeviceConnectStateChange(int state) {
        if (state == BaseDevice.STATE_CONNECTED) {
            sendData(InstructionConstants.CONNECTED_COMMAND);
        } else {
            if (state == BaseDevice.STATE_IDLE) {
                if (otaDisconnecting) {
                    otaDisconnecting = false;
                } else {
                    if (invalidDevice) {
                        setState(LpBleState.LP_BLE_STATE_INVALID);
                    } else {
                        // With the adapter off, the BT_UNPOWER state set by the receiver is left
                        // in place.
                        if (isBleEnable()) {
                            setState(LpBleState.LP_BLE_STATE_NOT_CONNECTED);
                        }
                    }
                    if (otaManager != null && otaManager instanceof BESOtaManager) {
                        ((BESOtaManager) otaManager).onDisconnected();
                    }
                }
            } else if (state == BaseDevice.STATE_CONNECTING) {
                setState(LpBleState.LP_BLE_STATE_CONNECTING);
            }
            for (DeviceListener listener : listeners) {
                listener.onStateChanged(device);
            }
        }
    }

    public BaseDevice getValidDevice() {
        return device;
    }

    /**
     * Returns true when Bluetooth is already off; otherwise returns the result of disable(), which
     * only starts the asynchronous shutdown.
     */
    public boolean turnOffBlueTooth() {
        return !bluetoothAdapter.isEnabled() || bluetoothAdapter.disable();
    }

    /**
     * Wraps a payload in a four-byte frame: bytes 0 and 0x70, then the length low byte first. For
     * 300 bytes the header is 0, 0x70, 44, 1 (44 + 1 × 256 = 300). Lengths above 65535 lose their
     * high bits. Received frames with the same first two bytes are unwrapped in
     * handleReceivedData.
     */
    public void BLEPass(byte[] data) {
        System.out.println(Arrays.toString(data));
        byte[] content = new byte[data.length + 4];
        content[0] = 0;
        content[1] = 0x70;
        content[2] = (byte) (data.length);
        content[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, content, 4, data.length);
        System.out.println(Arrays.toString(content));
        sendData(content);
    }

    /**
     * Dispatches one incoming packet. type is "BLE" or "SPP" and picks which framing applies.
     * Keep-alive and reject packets are matched first. Any other packet may start a
     * device-information reply. BLE pass-through frames become broadcasts, and SPP frames with the
     * first two bytes 0xa2 and 0x80 go to a BES OTA manager. While a reply is being received,
     * packets are appended to the buffer; anything else goes to listeners.
     */
    protected void handleReceivedData(String type, byte[] value) {
        // value[6] decides: zero means the device is still valid and gets a keep-alive back; any
        // other value makes the manager disconnect and report INVALID.
        if (value.length > 6 && value[4] == 0x08 && value[5] == (byte) 0x80) {
            if (value[6] == 0x00) {
                //活跃状态保持
                sendData(InstructionConstants.KEEP_ALIVE);
            } else {
                disconnect();
                setState(LpBleState.LP_BLE_STATE_INVALID);
            }
        } else {
            if (value.length > 6 && value[0] == 0 && value[1] == (byte) 0x80 && value[4] == 6 && value[5] == (byte) 0x80) {
                receiving = true;
                receivedLength = 0;
                deviceInfoReady = false;
                jsonBuffer = new StringBuilder();
                // The length is little-endian in bytes 2 and 3 plus the four header bytes, because
                // this same packet, header included, is appended below. For example, bytes 0x10
                // and 0x01 give 16 + 256 + 4 = 276 expected bytes.
                expectedLength = toUnsigned(value[2]) + toUnsigned(value[3]) * 256 + 4;
            }
            if (TextUtils.equals("BLE", type) && value.length > 4 && value[0] == 0 && value[1] == 0x70) {
                sendBLEPassBroadcast(Arrays.copyOfRange(value, 4, value.length));
            } else if (TextUtils.equals("SPP", type) && value[0] == (byte) 0xa2 && value[1] == (byte) 0x80) {
                if (otaManager != null && otaManager instanceof BESOtaManager) {
                    ((BESOtaManager) otaManager).onDataReceived(Arrays.copyOfRange(value, 4, value.length));
                }
            } else if (receiving && jsonBuffer != null) {
                // Each byte becomes one char by a direct cast, with no UTF-8 decoding; the
                // surrounding header bytes are later cut off in parseDeviceInformation.
                for (byte b : value) {
                    jsonBuffer.append(String.valueOf((char) (b)));
                }
                receivedLength += value.length;
                // Completion requires an exact byte count match. An overshoot goes to the branch
                // below instead, where the last packet is passed to listeners and reassembly is
                // dropped without parsing.
                if (receivedLength == expectedLength) {
                    receiving = false;
                    deviceInfoReady = true;
                    Log.i("BLE_TAG","BleManager : " + jsonBuffer.toString());
                    DeviceInformation validInfo = parseDeviceInformation();
                    if (validInfo != null) {
                        List<DeviceListEntity> deviceList;
                        String devicelistjosn = readDeviceListJson();
                        Log.i("BLE_TAG","BleManager : " + devicelistjosn);
                        // The loop variable named device is a DeviceListEntity and shadows the
                        // field, which is why the field is written as this.device elsewhere.
                        deviceList = GsonCore.fromModelJson(devicelistjosn, new TypeToken<List<DeviceListEntity>>() {
                        });
                        boolean found = false;
                        for (DeviceListEntity device : deviceList) {
                            // Entries whose project id is btsmart or btsmartspp accept any device.
                            // Otherwise the reported project is compared with the entry's project
                            // id, or, when the device reports no project, the device name with the
                            // entry's device name. The first matching entry is applied and the
                            // loop stops.
                            if ("btsmart".equalsIgnoreCase(device.getProjectid()) || "btsmartspp".equalsIgnoreCase(device.getProjectid())) {
                                found = true;
                            } else {
                                if (TextUtils.isEmpty(validInfo.getProject())) {
                                    if (!TextUtils.isEmpty(device.getDevicename()) && device.getDevicename().equalsIgnoreCase(validInfo.getDeviceName())) {
                                        found = true;
                                    }
                                } else {
                                    if (!TextUtils.isEmpty(validInfo.getProject()) && validInfo.getProject().equalsIgnoreCase(device.getProjectid())) {
                                        found = true;
                                    }
                                }
                            }
                            if (found) {
                                if (TextUtils.equals("BLE", type)) {
                                    selectOtaManager("actions");
                                    //如果是线上版本 检查mac
                                    if (!TextUtils.equals("1", context.getString(R.string.ota_qa))) {
                                        //主版本3.0及以上需校验uuid
                                        if (validInfo.getMainVersion() == null || LPAVSOTAManager.compareVersion(validInfo.getMainVersion(), "3.0") >= 0) {
                                            String uuid = validInfo.getUuid();
                                            if (TextUtils.isEmpty(uuid)) {
                                                onInvalidDevice();
                                            } else {
                                                if (uuid.length() == 6) {
                                                    checkMacAndConnect(uuid, device, validInfo);
                                                } else if (uuid.length() == 24) {
                                                    applyDeviceInfo(device, validInfo);
                                                } else {
                                                    onInvalidDevice();
                                                }
                                            }
                                        } else {
                                            applyDeviceInfo(device, validInfo);
                                        }
                                    } else {
                                        applyDeviceInfo(device, validInfo);
                                    }
                                } else if (TextUtils.equals("SPP", type)) {
                                    // SPP devices pick their OTA manager from the reported
                                    // hardware string, with bes as the default when it is empty.
                                    if (TextUtils.isEmpty(validInfo.getHardware())) {
                                        selectOtaManager("bes");
                                    } else {
                                        selectOtaManager(validInfo.getHardware());
                                    }
                                    applyDeviceInfo(device, validInfo);
                                }
                                break;
                            }
                        }
                        if (!found) {
                            onInvalidDevice();
                        }
                    }
                    // Waiting callbacks are drained even when parsing failed, so they may receive
                    // null. An exception from one callback stops the drain and leaves the rest
                    // queued.
                    try {
                        while (!infoCallbacks.isEmpty()) {
                            infoCallbacks.remove(0).onDeviceInfoReceived(validInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (receivedLength > expectedLength) {
                    for (DeviceListener listener : listeners) {
                        listener.onDataReceived(value);
                    }
                    receiving = false;
                }
            } else {
                for (DeviceListener listener : listeners) {
                    listener.onDataReceived(value);
                }
            }
        }
    }

    /**
     * Masks the sign so that bytes 0x80 to 0xFF count as 128 to 255 in length arithmetic; for
     * example, byte -1 becomes 255.
     */
    protected int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Loads device_list.json from assets in one read sized by available(). Any failure falls back
     * to a single btsmart entry, and because btsmart matches every device in handleReceivedData,
     * the fallback accepts any device.
     */
    private String readDeviceListJson() {
        String json;
        try {
            //读取assets中的设备列表
            try (InputStream myInput = context.getAssets().open("device_list.json")) {
                int size = myInput.available();
                byte[] buffer = new byte[size];
                myInput.read(buffer);
                json = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            json = "[{\"id\": 15," +
                    "\"projectid\": \"btsmart\"," +
                    "\"devicename\": \"btsmart\"," +
                    "\"solutiontype\": \"ble\"," +
                    "\"devicetype\": \"btearphone\"," +
                    "\"moduletype\": \"action\"," +
                    "\"productid\": \"YOUR_PRODUCT_ID\"," +
                    "\"clientid\": \"YOUR_CLIENT_ID\"," +
                    "\"clientsecret\": \"YOUR_CLIENT_SECRET\"}]";
        }
        return json;
    }

    /**
     * Keeps one OTA manager and replaces it only when the other chip family is asked for. A
     * matching request reuses the existing instance, and an unknown hardware string leaves the
     * current one, possibly null, in place.
     */
    private void selectOtaManager(String hardware) {
        Log.i("BLE_TAG","hardware === " + hardware);
        if (otaManager == null) {
            if ("actions".equalsIgnoreCase(hardware)) {
                otaManager = new ActionOtaManager(context);
            } else if ("bes".equalsIgnoreCase(hardware)) {
                otaManager = new BESOtaManager(context);
            }
        } else {
            if ("actions".equalsIgnoreCase(hardware) && otaManager instanceof BESOtaManager) {
                otaManager = new ActionOtaManager(context);
            } else if ("bes".equalsIgnoreCase(hardware) && otaManager instanceof ActionOtaManager) {
                otaManager = new BESOtaManager(context);
            }
            System.gc();
        }
    }

    /**
     * Verifies the six-character uuid against the device address over HTTP on a pooled thread,
     * with requests signed by AwsInterceptor. A response with status 0 and valid set applies the
     * device info, and test equal to 1 also calls onDeviceTest. Other parsed outcomes mark the
     * device invalid. A non-success HTTP code or an IOException is only logged, leaving the state
     * unchanged. Nothing happens when no transport device is set.
     */
    private void checkMacAndConnect(String uuid, DeviceListEntity device,
                                    DeviceInformation information) {
        if (this.device != null) {
            ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = context.getString(R.string.check_mac_url)
                                + LPAVSBTManager.this.device.getAddress() +
                                "&uuid=" + URLEncoder.encode(uuid, "utf-8");
                        Log.i("BLE_TAG","checkMac开始: " + url);
                        AWSCredentialsProvider awsCredentials = new AWSCredentialsProvider() {
                            @Override
                            public AWSCredentials getCredentials() {
                                return new BasicAWSCredentials(context.getString(R.string.access_key), context.getString(R.string.secret_key));
                            }

                            @Override
                            public void refresh() {
                            }

                        };
                        AwsInterceptor awsInterceptor = new AwsInterceptor(awsCredentials,
                                "execute-api", "us-east-1");
                        Response response = new OkHttpClient.Builder()
                                .addInterceptor(awsInterceptor)
                                .build()
                                .newCall(new Request.Builder().url(url).build())
                                .execute();
                        final ResponseBody body = response.body();
                        if (body != null) {
                            if (response.isSuccessful()) {
                                String result = body.string();
                                Log.i("AVS_TAG","BleManager : response === " + result);
                                body.close();
                                CheckMacBean checkMacBean = GsonCore.fromJson(result, CheckMacBean.class);
                                if (checkMacBean != null) {
                                    int status = checkMacBean.getStatus();
                                    if (status == 0) {
                                        if (checkMacBean.isValid()) {
                                            // Runs on the worker thread, so the state broadcast
                                            // and the listener callbacks in applyDeviceInfo happen
                                            // off the main thread here.
                                            applyDeviceInfo(device, information);
                                            //测试设备
                                            if (checkMacBean.getTest() == 1) {
                                                for (DeviceListener listener : listeners) {
                                                    listener.onDeviceTest();
                                                }
                                            }
                                        } else {
                                            onInvalidDevice();
                                        }
                                    } else {
                                        onInvalidDevice();
                                    }
                                } else {
                                    onInvalidDevice();
                                }
                            } else {
                                String error = body.string();
                                body.close();
                                Log.i("BLE_TAG","checkMacError : " + error + ", responseCode === " + response.code());
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Completes the connection for an accepted device. When an account exists, it is switched to
     * the entry's project and client credentials, with the far-field profile when the device
     * reports far, and the downchannel is closed and reopened so the new profile takes effect. The
     * state then becomes CONNECTED, listeners get the transport device, and the OTA manager
     * receives the device info.
     */
    private void applyDeviceInfo(DeviceListEntity device, DeviceInformation
            validInfo) {
        LPAlexaAccount account = LPAVSManager.getInstance(context).getAccount();
        if (account != null) {
            if (!TextUtils.isEmpty(validInfo.getProfile()) && "far".equalsIgnoreCase(validInfo.getProfile())) {
                LPAVSManager.getInstance(context).setProfile("FAR_FIELD");
            }
            account.setCapabilitiesDiscourage(false);
            LPAVSManager.getInstance(context).setCurrentProject(device.getProjectid());
            AlexaProfile profile = new AlexaProfile(device.getClientid(), device.getProductid(),
                    device.getClientsecret());
            account.setAlexaProfile(profile);
            LPAVSManager.getInstance(context).closeDownchannelThread();
            LPAVSManager.getInstance(context).openDownchannelThread();
        }
        setState(LpBleState.LP_BLE_STATE_CONNECTED);
        for (DeviceListener listener : listeners) {
            listener.onStateChanged(this.device);
        }

        if (otaManager != null) {
            otaManager.deviceinfoReceived(validInfo);
        }
    }

    public LPAVSOTAManager getLpavsotaManager() {
        return otaManager;
    }

    protected boolean otaDisconnecting;
    /**
     * The flag is set before disconnect so the IDLE report that follows is turned into the INVALID
     * state.
     */
    private void onInvalidDevice() {
        invalidDevice = true;
        disconnect();
    }

    /**
     * The flag makes the next IDLE report skip the state change and the BES disconnect notice, so
     * an OTA-driven drop is not shown as a lost connection.
     */
    public void actionOtaDisconnect() {
        otaDisconnecting = true;
        disconnect();
    }

    /**
     * Without a powered adapter or with no headset present, a connect attempt is skipped.
     */
    public void reConnect() {
        if (state != LpBleState.LP_BLE_STATE_BT_UNPOWER && state != LpBleState.LP_BLE_STATE_NOBT) {
            connect(device);
        }
    }

    /**
     * Only protocol types 0, 1 and 3 read information from the device. For them a finished reply
     * is parsed again and returned at once; otherwise the callback is queued until
     * handleReceivedData completes one. Other protocols get null immediately, and a null callback
     * is ignored.
     */
    public void getDeviceInformation(DeviceInfoCallback infoCallback) {
        if (infoCallback != null) {
            if (LPAVSManager.getInstance(context).getProtocolType() == 1 || LPAVSManager.getInstance(context).getProtocolType() == 0
                    || LPAVSManager.getInstance(context).getProtocolType() == 3) {
                if (deviceInfoReady) {
                    DeviceInformation validInfo = parseDeviceInformation();
                    infoCallback.onDeviceInfoReceived(validInfo);
                } else {
                    infoCallbacks.add(infoCallback);
                }
            } else {
                infoCallback.onDeviceInfoReceived(null);
            }
        }
    }

    /**
     * Needs a non-null jsonBuffer, which holds whenever deviceInfoReady is true. The text from the
     * first '{' through the last '}' is parsed, so header bytes before the JSON are dropped. If
     * either brace is missing, the result is null.
     */
    private DeviceInformation parseDeviceInformation() {
        DeviceInformation validInfo = null;
        if (!TextUtils.isEmpty(jsonBuffer.toString()) && jsonBuffer.toString().contains("{") && jsonBuffer.toString().contains("}")) {
            validInfo = GsonCore.fromJson(jsonBuffer.substring(jsonBuffer.indexOf("{"),
                    jsonBuffer.lastIndexOf("}") + 1), DeviceInformation.class);
            if (validInfo != null) {
                System.out.println("mac地址 === " + macAddress);
                validInfo.setMac(macAddress);
            }
        }
        return validInfo;
    }

    /**
     * Shared monitor object handed out for callers that need to synchronize with this manager.
     */
    public Object getLocker() {
        return lock;
    }

    /**
     * Duplicates and null are ignored, so each listener is called at most once per event.
     */
    public void registerListener(DeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterListener(DeviceListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * The service lookup is cached after the first non-null result.
     */
    private BluetoothManager getBluetoothManager() {
        if (bluetoothManager == null) {
            /*
             * 获取BluetoothManager，在API18以上的Android系统才有，所以通过这种方式获取
             * */
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return bluetoothManager;
    }

    public Context getContext() {
        return context;
    }
}
