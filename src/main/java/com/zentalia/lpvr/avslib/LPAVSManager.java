/*
 * Coordinates a voice-assistant session between a Bluetooth accessory or the phone microphone and
 * the voice service whose endpoint it stores. getInstance builds it once, and the constructor
 * binds the connection service and sets up the player, prompt sounds, a volume receiver and a
 * media session. setProtocolType picks the transport and builds the matching Bluetooth manager,
 * whose deviceListener feeds accessory commands and audio packets back in; audio packets are
 * queued, cut into fixed-size frames, decoded with SBC or Opus and written to a DeviceRecorder.
 * Recognition runs through startRecognize, startRecognizeCore and sendAudioRequest, which checks
 * login on a worker thread, starts a recorder, arms an 8-second timeout and streams recordBody to
 * the events URL. Other events go through a synchronized queue drained on a send thread, and state
 * changes reach registered AVSListeners and, as small instruction arrays, the accessory through
 * sendRaw.
 */
package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.zentalia.linkplaysbc.SbcDecoder;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.connection.GenericSendEvent;
import com.zentalia.lpvr.avslib.connection.SpeechSendAudio;
import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.avslib.speechutils.DeviceRecorder;
import com.zentalia.lpvr.avslib.speechutils.LocalAudioRecorder;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.instruction.InstructionConstants;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Setting;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrcallback.AvsAccountStateCallback;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;
import com.zentalia.lpvr.lpvrlistener.HfpListener;
import com.zentalia.lpvr.lpvrlistener.TrulyHandsfreeLintener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.HexUtil;
import com.zentalia.lpvr.utils.StorageUtils;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.score.rahasak.utils.OpusDecoder;
import com.sensory.TrulyHandsfreeSDK.Console;

import sink.RequestBodySink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements the three listener interfaces so app foreground and background changes, HFP start and
 * stop, and wake-word callbacks all act on this one instance's shared state.
 */
public class LPAVSManager implements AppStateListener, HfpListener, TrulyHandsfreeLintener {
    @SuppressLint("StaticFieldLeak")
    private static volatile LPAVSManager linkplayavsManager;
    /**
     * Receives messages, speech state and recorder mode changes; registerAVSListener rejects null
     * and duplicates, so each listener is called once per notification.
     */
    private List<AVSListener> avsListeners = new ArrayList<>();
    LPAlexaAccount alexaAccount;
    private SpeechSendAudio speechSender;
    private GenericSendEvent genericEventSender;
    @SuppressLint("StaticFieldLeak")
    private AndroidSystemHandler androidSystemHandler;
    LPAVSPlayer player;
    private LPAVSMessage lastMessage;
    private LPAVSMessage lastRenderMessage;
    /**
     * One of the LpSpeechState values; sendSpeechState also writes its low byte into byte 4 of
     * SPEECH_STATE for the accessory.
     */
    private int speechState;
    private LPAVSBTManager btManager;
    /**
     * True from onConnected until onStateChanged sees the device drop; sendRaw discards
     * instructions while it is false.
     */
    private boolean connected;
    /**
     * Reused by updateLPAVSLocal, which clears it first so only one setting is sent per call.
     */
    private List<Setting> settings = new ArrayList<>();
    /**
     * Synchronized so sendEvent can append from any thread while a checkEventQueue task removes
     * entries from the front.
     */
    private List<EventQueueEntity> eventQueue = Collections.synchronizedList(new ArrayList<EventQueueEntity>());

    /**
     * Set in connection.onServiceConnected and cleared in onServiceDisconnected; every use below
     * checks for null first.
     */
    private ZentaLiaAVSConnectionService connectionService;
    /**
     * Base of the ping, events and directives URLs; read from the preference "url_endpoint" with
     * the alexa_api string resource as default and saved again by setEndpoint.
     */
    private String endpoint;
    private AudioManager audioManager;
    private String currentProject;

    private OpusDecoder opusDecoder;


    /**
     * Accessory audio packets wait here until a drainPendingPackets task takes them; cleared when
     * a new request starts and when device recording stops.
     */
    Queue<byte[]> pendingPackets = new ConcurrentLinkedQueue<>();

    /**
     * Number of 16-bit samples each Opus decode must return; the same value is passed to
     * opusDecoder.init, so 320 samples at 16 kHz make 20 ms per frame.
     */
    private int pcmFrameSize = 320;
    /**
     * Bytes per encoded frame; drainPendingPackets gathers exactly this many payload bytes into
     * frameBytes before each decode. initDecodeData changes it.
     */
    private int frameSize = 40;
    private byte[] frameBytes = new byte[frameSize];
    /**
     * Working values of drainPendingPackets kept as fields; only its decode tasks write them.
     */
    private int frameCount, copyLength, totalLength, payloadOffset, payloadLength;
    /**
     * Payload bytes already held in frameBytes from earlier packets, between 0 and frameSize - 1
     * after each packet; reset to 0 when a request starts and whenever a decode fails or throws.
     */
    int bufferedBytes;
    /**
     * When true, encoded frames are saved unchanged instead of being Opus-decoded; closeOpus sets
     * it and openOpus clears it, each also telling the accessory.
     */
    boolean opusClosed;

    private MediaPlayer mediaPlayer;
    LocalAudioRecorder localAudioRecorder;
    private int protocolType;
    private boolean closePlayRecognizeSwitch;//是否播放或者暂停时可识别
    private boolean closePromptSwitch;//是否提示音
    private MediaSessionCompat mediaSession;
    private boolean switchDebug;

    /**
     * Set when a switch between BLE and SPP must wait for a connected device to drop;
     * onStateChanged then releases the old manager and builds the new one.
     */
    private boolean disconnectPending;
    SoundPool soundPool;
    private int talkStopSound;
    /**
     * Last music volume forwarded by MyVolumeReceiver; broadcasts that report the same volume are
     * ignored, and since it starts at 0 a first report of volume 0 is ignored too.
     */
    private int lastVolume;
    private int maxVolume;

    private static final int MSG_RECOGNIZE_TIMEOUT = 8;
    /**
     * Set on the main thread 8 seconds after listening starts; every recordBody loop checks it and
     * stops writing audio. Each new request clears it.
     */
    boolean recognizeTimedOut;
    /**
     * Stream IDs from SoundPool.play, kept so that the next prompt of the same kind can stop the
     * previous one before playing.
     */
    private int lostConnectStreamId;
    int noLoginStreamId;
    private int lostConnectSound;
    int noLoginSound;

    /**
     * Seconds since the last user action, counted by the inactivity thread and set back to 0 by
     * resetIdleTimer on every talk press or wake.
     */
    private int idleSeconds;

    AVSDebugListener debugListener;

    /**
     * When true every recordBody loop ends; sendAudioRequest and startRecognizeAsync clear it
     * before each request.
     */
    private boolean receivedStopCapture;
    /**
     * Created on the first BLE or SPP request and reused; drainPendingPackets writes decoded PCM
     * into it and recordBody reads it back out as the request body.
     */
    DeviceRecorder deviceRecorder;

    private int alarmSound;
    private int timerSound;
    private int reminderSound;

    private SbcDecoder sbcDecoder;
    private Console trulyHandsfreeConsole;

    /**
     * Always the application context taken in the constructor, so the long-lived singleton does
     * not hold on to an Activity.
     */
    Context context;

    private LPAVSManager() {
    }

    /**
     * Order matters here: alexaAccount exists before bindConnectionService because the connection
     * callback checks login with it, and player is built before androidSystemHandler, which
     * receives it. Field initializers such as timeoutHandler, connection and deviceListener run
     * before this body, so a bind retry can already post to the handler.
     */
    private LPAVSManager(@NonNull Context context) {
        this.context = context.getApplicationContext();
        currentProject = "btsmart";
        BaseCoreApplication.mInstance.setAppStateListener(this);

        alexaAccount = new LPAlexaAccount(this.context);

        alexaAccount.generateCodeVerifier();

        // endpoint
        endpoint = AvsUtil.getPreferences(context).getString("url_endpoint", context.getString(R.string.alexa_api));

        // player
        player = new LPAVSPlayer(this.context, this);

        // System
        androidSystemHandler = new AndroidSystemHandler(this.context, this, player);

        // inactivity timer
        startInactivityTimer();

        // audio volume manager
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Seeds the shared volume state with the current music volume turned into a percent; mute
        // is reported only when the volume is 0.
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            long volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            ContextPool.getInstance().setVolumeState(androidSystemHandler.volumeToPercent(volume), volume == 0L);
        }

        bindConnectionService();

        initSbcDecoder();

        // Allows up to 10 prompts to overlap; each load returns the sound ID that playSound later
        // plays.
        soundPool = new SoundPool.Builder().setMaxStreams(10).build();
        talkStopSound = loadSound(R.raw.talk_stop_t);
        lostConnectSound = loadSound(R.raw.lostconnect);
        noLoginSound = loadSound(R.raw.no_login);
        alarmSound = loadSound(R.raw.ful_system_alerts_melodic_01_short);
        timerSound = loadSound(R.raw.ful_system_alerts_melodic_02_short);
        reminderSound = loadSound(R.raw.ful_alerts_notification_03);

        // Catches the volume-change broadcast at the highest priority so that every phone-side
        // volume change reaches the accessory and the service.
        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        volumeFilter.setPriority(Integer.MAX_VALUE); // 设置优先级为最大值
        context.registerReceiver(new MyVolumeReceiver(), volumeFilter);
        setupMediaSession();
    }

    /**
     * Sets the encoded frame size used by drainPendingPackets and allocates a frameBytes buffer of
     * that size; the default is 40 bytes.
     */
    public void initDecodeData(int frameSize) {
        this.frameSize = frameSize;
        frameBytes = new byte[frameSize];
    }

    private int loadSound(int resId) {
        return soundPool.load(context, resId, 1);
    }

    /**
     * Plays at full volume on both channels, priority 0, without looping and at normal rate;
     * returns the stream ID, which SoundPool gives as 0 when playback fails.
     */
    private int playSound(int soundID) {
        return soundPool.play(soundID, 1, 1, 0, 0, 1);
    }

    /**
     * Maps an alert token to its prompt and returns the stream ID; any other token plays nothing
     * and returns 0.
     */
    int playAlert(String token) {
        switch (token) {
            case "ALARM":
                return playSound(alarmSound);
            case "TIMER":
                return playSound(timerSound);
            case "REMINDER":
                return playSound(reminderSound);
        }

        return 0;
    }

    /**
     * context is  Application or Activity
     *
     * @param context Context
     * @return SingleInstance
     */
    public static LPAVSManager getInstance(@NonNull Context context) {
        // The context is used only on the first call; later calls return the existing instance
        // whatever context they pass.
        if (linkplayavsManager == null) {
            synchronized (LPAVSManager.class) {
                if (linkplayavsManager == null) {
                    linkplayavsManager = new LPAVSManager(context);
                }
            }
        }
        return linkplayavsManager;
    }


    /**
     * Creates the wake-word console with this manager passed for its callbacks, so its wake
     * reports arrive in onRecognize, and switches the profile to FAR_FIELD so sendAudioRequest
     * attaches an initiator to each request.
     */
    public void initTrulyHandsfree() {
        trulyHandsfreeConsole = new Console();
        trulyHandsfreeConsole.init(context, this, this);
        setProfile("FAR_FIELD");
    }

    /**
     * Only key-up events are handled, so a press acts once, and the intent always goes on to the
     * default MediaSessionCompat handling afterwards. PLAY and PAUSE behave the same: in HFP or
     * HFP_BLE they start recognition unless closePlayRecognizeSwitch is set, and in any other mode
     * they toggle playback.
     */
    void setupMediaSession() {
        mediaSession = new MediaSessionCompat(context, "com.zentalia.mediabutton");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                KeyEvent keyEvent = (KeyEvent) mediaButtonIntent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                System.out.println("keyevent === " + keyEvent);
                if (keyEvent != null) {
                    switch (keyEvent.getAction()) {
                        case KeyEvent.ACTION_UP:
                            switch (keyEvent.getKeyCode()) {
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_NEXT!");
                                    if (player != null) {
                                        player.next();
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PREVIOUS!");
                                    if (player != null) {
                                        player.previous();
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PLAY!");
                                    if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
                                        if (closePlayRecognizeSwitch) {
                                            togglePlayPause();
                                        } else {
                                            Log.i("AVS_TAG", "hfp方式, talk键按下");
                                            startRecognize();
                                        }
                                    } else {
                                        togglePlayPause();
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    Log.i("AVS_TAG", "mediabutton === KEYCODE_MEDIA_PAUSE!");
                                    if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
                                        if (closePlayRecognizeSwitch) {
                                            togglePlayPause();
                                        } else {
                                            Log.i("AVS_TAG", "hfp方式, talk键按下");
                                            startRecognize();
                                        }
                                    } else {
                                        togglePlayPause();
                                    }
                                    break;
                            }
                            break;
                    }
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
        // FLAG_HANDLES_MEDIA_BUTTONS together with setActive(true) is what lets this session
        // receive headset media buttons.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setActive(true);
    }

    public void setCurrentProject(String currentProject) {
        this.currentProject = currentProject;
    }

    public String getCurrentProject() {
        return currentProject;
    }

    public boolean isClosePlayRcognizeSwitch() {
        return closePlayRecognizeSwitch;
    }

    public boolean isClosePromptSwitch() {
        return closePromptSwitch;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setClosePlayRcognizeSwitch(boolean closePlayRecognizeSwitch) {
        this.closePlayRecognizeSwitch = closePlayRecognizeSwitch;
    }

    public void setClosePromptSwitch(boolean closePromptSwitch) {
        this.closePromptSwitch = closePromptSwitch;
    }

    /**
     * Without a manager, one is built for the new type and, for plain HFP, silent audio starts and
     * audio focus is requested. With a manager present, only a switch between BLE and SPP rebuilds
     * it: at once when no device is connected, otherwise after the disconnect reaches
     * onStateChanged. Setting the type it already has, or any other combination, only stores the
     * value.
     */
    public void setProtocolType(int protocolType) {
        Log.i("AVS_TAG", "protocolType === " + protocolType);
        this.protocolType = protocolType;

        // 如果已初始化
        if (btManager != null) {
            if ((protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE && btManager instanceof BleManager) ||
                    (protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP && btManager instanceof SppManager)) {
                System.out.println("无效设置");
            } else if ((protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE && btManager instanceof SppManager)
                    || (protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP && btManager instanceof BleManager)) {
                // 当前设备已连接
                if (btManager.getValidDevice() != null && btManager.getValidDevice().isConnected()) {
                    disconnectPending = true;
                    btManager.disconnect();
                } else {
                    btManager.releaseBtmanager();
                    btManager = null;
                    initBtManager();
                }
            }
        } else {
            initBtManager();

            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                playSilence();
                if (getPlayer() != null) {
                    getPlayer().requestAudioFocus();
                }
            }

        }
    }

    /**
     * SPP gets an SppManager, and BLE and HFP_BLE a BleManager; these three also get a 16 kHz mono
     * Opus decoder producing pcmFrameSize samples per frame. HFP, TRULYHANDSFREE and any other
     * value get a manager whose scan, send, connect and disconnect do nothing, and are marked
     * connected at once because no accessory link follows. Each new manager reports through
     * deviceListener.
     */
    private void initBtManager() {
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP
                || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE
                || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                btManager = new SppManager(context, this);
            } else {
                btManager = new BleManager(context, this);
            }

            if (opusDecoder == null) {
                opusDecoder = new OpusDecoder();
            }
            opusDecoder.init(16000, 1, pcmFrameSize);
        } else {
            btManager = new LPAVSBTManager(context, this) {
                @Override
                public void startScan() {

                }

                @Override
                public void stopScan() {

                }

                @Override
                public void sendData(byte[] value) {

                }

                @Override
                public void connect(BaseDevice device) {

                }

                @Override
                public void disconnect() {

                }
            };
            // Because this manager's sendData is empty, the state instructions onConnected sends
            // go nowhere, but connected becomes true so later checks pass.
            onConnected();
        }
        System.gc();
        btManager.registerListener(deviceListener);
    }

    /**
     * Stores the flag under "switch_debug"; isSwitchDebug reads the preference rather than the
     * field, so the value survives a restart.
     */
    public void setSwitchDebug(boolean switchDebug) {
        this.switchDebug = switchDebug;
        SharedPreferences sp = AvsUtil.getPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("switch_debug", switchDebug);
        editor.apply();
    }

    public boolean isSwitchDebug() {
        SharedPreferences sp = AvsUtil.getPreferences(context.getApplicationContext());
        return sp.getBoolean("switch_debug", false);
    }
    /**
     * Values passed to setProtocolType; the code compares against them to choose the manager,
     * recorder, instructions and audio stream.
     */
    public class LpAvsProtocolType{
        public static final int LP_AVS_PROTOCOL_BLE = 0;
        public static final int LP_AVS_PROTOCOL_HFP_BLE = 1;
        public static final int LP_AVS_PROTOCOL_HFP = 2;
        public static final int LP_AVS_PROTOCOL_SPP = 3;
        public static final int LP_AVS_PROTOCOL_TRULYHANDSFREE = 4;
    }
    /**
     * Indexes into localeCodes for updateLPAVSLocal, in the same order.
     */
    public class LpAvsSettingsLocal {
        public static final int LP_AVS_SETTINGS_EN_US = 0,
                LP_AVS_SETTINGS_EN_CA = 1,
                LP_AVS_SETTINGS_EN_GB = 2,
                LP_AVS_SETTINGS_EN_IN = 3,
                LP_AVS_SETTINGS_DE_DE = 4,
                LP_AVS_SETTINGS_JA_JP = 5,
                LP_AVS_SETTINGS_FR_FR = 6,
                LP_AVS_SETTINGS_ES_MX = 7,
                LP_AVS_SETTINGS_ES_ES = 8,
                LP_AVS_SETTINGS_EN_AU = 9;
    }

    /**
     * Values for setSpeechState, which passes them to listeners and, as one byte, to the
     * accessory.
     */
    public class LpSpeechState {
        public static final int LP_SPEECH_STATE_IDLE = 0,
                LP_SPEECH_STATE_LISTENING = 1,
                LP_SPEECH_STATE_PROCESSING = 2,
                LP_SPEECH_STATE_SPEAKING = 3,
                LP_SPEECH_STATE_ERROR = 4;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
     * connection.onServiceConnected, not when this returns.
     */
    private void bindConnectionService() {
        Intent intent = new Intent(context, ZentaLiaAVSConnectionService.class);
        boolean result = (context != null) && context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (result) {
            Log.i("LPAVSManager", "service bind successed!!!");
        } else {
            // Tried again later rather than at once: an immediate retry fails the same way.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindConnectionService();
                }
            }, 1000);
        }
    }

    public void setReceivedStopCapture(boolean receivedStopCapture) {
        this.receivedStopCapture = receivedStopCapture;
    }

    /**
     * The SBC decoder is always built, but drainPendingPackets uses it only while the BLE manager
     * reports isSbc().
     */
    private void initSbcDecoder() {
        sbcDecoder = new SbcDecoder();
        sbcDecoder.init();
    }

    void resetPlayer() {
        player.resetState();
    }

    /**
     * open downchannel
     */
    public void openDownchannelThread() {
        if (connectionService != null) {
            connectionService.rebootDownchannel();
        }
    }

    /**
     * close downchannel
     */
    public void closeDownchannelThread() {
        if (connectionService != null) {
            connectionService.cancelDownchannel();
        }
    }

    public void setAVSDebugListener(AVSDebugListener debugListener) {
        this.debugListener = debugListener;
    }

    public AVSDebugListener getAVSDebugListener() {
        return debugListener;
    }

    /**
     * On bind the service is kept and login is checked on a cached worker thread; only a valid
     * account leads to setCapabilitiesDiscourage(false) and opening the downchannel. A failure or
     * missing login leaves the downchannel closed until something opens it later.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connectionService = ((ZentaLiaAVSConnectionService.DownchannelBinder) service).getService();
            ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
                @Override
                public void run() {
                    alexaAccount.checkLoggedIn(new AvsAccountStateCallback() {
                        @Override
                        public void onAccountValid(String token) {
                            if (getAccount() != null) {
                                getAccount().setCapabilitiesDiscourage(false);
                            }
                            openDownchannelThread();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onAccountNotLogin() {
                            System.out.println("服务开启成功, 未登录..");
                        }
                    });
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Back to null so every later use treats the service as absent.
            connectionService = null;
        }
    };

    /**
     * Receives everything the Bluetooth manager reads and tells messages apart by content: audio
     * packets start with 0xFF 0xFF, commands are matched whole against InstructionConstants
     * arrays, and two short forms are matched on their first two bytes.
     */
    private DeviceListener deviceListener = new DeviceListener() {

        @Override
        public void onDataReceived(byte[] data) {
            // The length check keeps one-byte messages from failing the index test. Audio is only
            // queued here; decoding runs on the decode thread so reading is not held up.
            if (data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFF) {
                pendingPackets.add(data);
                drainPendingPackets();
            } else if (Arrays.equals(InstructionConstants.BLE_TALK_DOWN, data)
                    || Arrays.equals(InstructionConstants.BLE_WAKE_WORD, data)) {
                // Talk-down and wake-word share this path: talk-down during an alert only stops
                // the alert, a running request is cancelled and speech interrupted, and otherwise,
                // if logged in and online, the accessory is told to record and a request starts,
                // flagged as wake-word when the message was BLE_WAKE_WORD.
                resetIdleTimer();
                if (Arrays.equals(InstructionConstants.BLE_TALK_DOWN, data) && player.isAlertActive()) {
                    player.stopAlertPlayback();
                    return;
                }
                if (getSpeechSender().isRunning()) {
                    cancelAudioRequest(false);
                    player.interruptSpeech();
                    player.removeHandlerMessage(LPAVSPlayer.MSG_EXPECT_SPEECH);
                    if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                        timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
                    }
                } else {
                    if (!handleOffline()) {
                        // Starts the capture files: the raw encoded stream always, and either the
                        // undecoded or the decoded stream depending on opusClosed, deleting the
                        // matching hex log.
                        StorageUtils.startSaveSBCEncoderFile("SBCEncoder.raw");
                        if (opusClosed) {
                            StorageUtils.startSaveLocalRecodeFile("closeOpus.raw");
                            StorageUtils.deleteLocalFile("closeOpus.txt");
                        } else {
                            StorageUtils.startSaveLocalRecodeFile("SBCDecorder.raw");
                            StorageUtils.deleteLocalFile("openOpus.txt");
                        }

                        // BES devices take their own start-record instruction; every other manager
                        // gets BLE_START_RECORD.
                        if (getBtManager() != null && getBtManager() instanceof BleManager
                                && ((BleManager) getBtManager()).isBes()) {
                            sendRaw(InstructionConstants.BES_START_RECORD);
                        } else {
                            sendRaw(InstructionConstants.BLE_START_RECORD);
                        }

                        Log.i("AVS_TAG", "ble方式, talk键按下");
                        // In HFP_BLE only btManager.startRecord is called here; onHfpStart is what
                        // calls sendAudioRequest in that mode.
                        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE && btManager != null) {
                            btManager.startRecord();
                        } else {
                            sendAudioRequest(Arrays.equals(InstructionConstants.BLE_WAKE_WORD, data));
                        }
                    }
                }
            } else if (Arrays.equals(InstructionConstants.HANDSHAKE_REQUEST, data)) {
                // The handshake is answered at once and changes no state.
                sendRaw(InstructionConstants.HANDSHAKE_RESPONSE);
            } else if (Arrays.equals(InstructionConstants.BLE_START_RECORD, data)
                    || Arrays.equals(InstructionConstants.BES_START_RECORD, data)) {
                StorageUtils.startSaveSBCEncoderFile("SBCEncoder.raw");
                if (opusClosed) {
                    StorageUtils.startSaveLocalRecodeFile("closeOpus.raw");
                    StorageUtils.deleteLocalFile("closeOpus.txt");
                } else {
                    StorageUtils.startSaveLocalRecodeFile("SBCDecorder.raw");
                    StorageUtils.deleteLocalFile("openOpus.txt");
                }

                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE && btManager != null) {
                    btManager.startRecord();
                } else {
                    sendAudioRequest(false);
                }
            } else if (Arrays.equals(InstructionConstants.SPP_TALK_DOWN, data)) {
                // SPP talk-down works like the BLE path but starts no capture files and always
                // sends SPP_START_RECORD before starting the request.
                Log.i("AVS_TAG", "spp方式, talk键按下");
                resetIdleTimer();
                if (player.isAlertActive()) {
                    player.stopAlertPlayback();
                    return;
                }
                if (getSpeechSender().isRunning()) {
                    cancelAudioRequest(false);
                    player.interruptSpeech();
                    player.removeHandlerMessage(LPAVSPlayer.MSG_EXPECT_SPEECH);
                    if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                        timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
                    }
                } else {
                    if (!handleOffline()) {
                        sendRaw(InstructionConstants.SPP_START_RECORD);
                        sendAudioRequest(false);
                    }
                }
            } else if (Arrays.equals(InstructionConstants.SPP_START_RECORD, data)) {
                sendAudioRequest(false);
            } else if (data.length == 5 && data[0] == (byte) 0x0B && data[1] == (byte) 0x80) {
                if (audioManager != null) {
                    int index = data[4] * maxVolume / 15;
                    if (index > maxVolume) {
                        index = maxVolume;
                    } else if (index < 0) {
                        index = 0;
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_VIBRATE);
                }
            } else if (data.length >= 2 && data[0] == (byte) 0x13 && data[1] == (byte) 0x80) {
                Log.i("AVS_TAG", "按键停止闹钟");
                player.stopAlertPlayback();
            }
        }

        @Override
        public void onStateChanged(BaseDevice device) {
            if (device.isConnected()) {
                onConnected();
            }
            if (!device.isConnected() && connected) {
                connected = false;
                Log.i("AVS_TAG", "改变为断开连接...");
                resetPlayer();
                if (getSpeechSender().isRunning()) {
                    cancelAudioRequest(false);
                    player.interruptSpeech();
                    player.removeHandlerMessage(LPAVSPlayer.MSG_EXPECT_SPEECH);
                    if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                        timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
                    }
                }
                if (disconnectPending) {
                    disconnectPending = false;
                    btManager.releaseBtmanager();
                    btManager = null;
                    initBtManager();
                }
            }
        }
    };

    /**
     * connected is set first so that the sendRaw calls below are not dropped. The player is then
     * asked to downloadAssets and playNextSpeak, and the accessory receives alert, speech,
     * network, account and notification state one instruction each.
     */
    private void onConnected() {
        connected = true;
        Log.i("AVS_TAG", "改变为连接成功...");
        if (getPlayer() != null) {
            getPlayer().downloadAssets();
            getPlayer().playNextSpeak();
        }

        refreshState();

        sendAlertState();
        sendSpeechState();
        sendDownchannelState();
        // When not logged in, the notification state is sent before the account state;
        // otherwise it is sent after.
        if (alexaAccount.getState() == LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
            sendPlayerState();
            sendAccountState();
        } else {
            sendAccountState();
            sendPlayerState();
        }
    }

    boolean isConnected() {
        return connected;
    }

    private int recordedBytes = 0;

    /**
     * Turns phone volume changes into a 0–15 level for the accessory and a percent event for the
     * service; e.g. volume 10 of maxVolume 25 sends (10 * 15) / 25 = 6.
     */
    private class MyVolumeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")) {
                int volume = 0;
                if (audioManager != null) {
                    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    System.out.println("广播接收 === " + volume);
                }
                if (volume != lastVolume) {
                    InstructionConstants.VOLUME_STATE[4] = (byte) ((volume * 15) / maxVolume);
                    sendRaw(InstructionConstants.VOLUME_STATE);
                    ContextPool.getInstance().setVolumeState(androidSystemHandler.volumeToPercent(volume), volume == 0);
                    sendVolumeChangedEvent(androidSystemHandler.volumeToPercent(volume), volume == 0, null);
                    lastVolume = volume;
                }
            }
        }
    }

    /**
     * Each task takes one packet and, in finally, schedules another task, so the chain keeps going
     * while packets are waiting; once poll returns null it stops, and the next audio packet from
     * onDataReceived starts it again.
     */
    private void drainPendingPackets() {
        ThreadPoolUtil.getInstance().getDecodeSoundDataThread().execute(new Runnable() {
            @Override
            public void run() {
                byte[] packet = pendingPackets.poll();
                if (packet != null) {
                    try {
                        if (opusClosed) {
                            StorageUtils.writeTextToFile(HexUtil.encodeHexStr(packet), "closeOpus.txt");
                        } else {
                            StorageUtils.writeTextToFile("长度=" + packet.length + "数据=" + HexUtil.encodeHexStr(packet), "openOpus.txt");
                        }
                        // Every packet starts with a 3-byte header; only the bytes after it are
                        // payload.
                        payloadLength = packet.length;
                        // skip the 3-byte packet header
                        payloadLength -= 3;
                        payloadOffset = 3;

                        // The encoder capture file gets exactly the payload, without the header.
                        StorageUtils.saveSBCEncoderFile(Arrays.copyOfRange(packet, payloadOffset, packet.length));
                        // Example with frameSize 40: a leftover of 10 bytes and a 63-byte packet
                        // give payload 60 and total 70, so one frame takes 30 new bytes from
                        // offsets 3 to 32, and the last 70 % 40 = 30 bytes become the new
                        // leftover. With no leftover, a 23-byte packet gives total 20, below 40,
                        // so its 20 bytes are only appended.
                        totalLength = bufferedBytes + payloadLength;
                        copyLength = 0;
                        if (totalLength >= frameSize) {
                            frameCount = totalLength / frameSize;
                            // Only the first frame of a packet uses the leftover; after it
                            // bufferedBytes is 0, so each later frame copies a whole frameSize
                            // from the packet.
                            for (int i = 0; i < frameCount; i++) {
                                copyLength = frameSize - bufferedBytes;
                                System.arraycopy(packet, payloadOffset, frameBytes, bufferedBytes, copyLength);
                                payloadOffset += copyLength;
                                bufferedBytes = 0;
                                short[] linearBuffer = null;
                                // SBC frames must decode to 240 shorts; a short result logs the
                                // frame, drops the leftover and abandons the rest of the packet,
                                // and finally still schedules the next task.
                                if (getBtManager() != null && getBtManager() instanceof BleManager && ((BleManager) getBtManager()).isSbc()) {
                                    linearBuffer = new short[240];
                                    int count = sbcDecoder.decode(frameBytes, linearBuffer);
                                    if (debugListener != null) {
                                        debugListener.decodeData(count);
                                    }
                                    if (count != linearBuffer.length) {
                                        System.out.println("error : " + HexUtil.encodeHexStr(frameBytes));
                                        bufferedBytes = 0;
                                        return;
                                    }
                                } else {
                                    // With opusClosed and no SBC, nothing is decoded and
                                    // linearBuffer stays null; below, only the raw frame is saved.
                                    if (!opusClosed) {
                                        // 320 shorts, the pcmFrameSize the decoder was
                                        // initialised with. 320 samples at 16 kHz is 20 ms.
                                        linearBuffer = new short[pcmFrameSize];
                                        int count = opusDecoder.decode(frameBytes, linearBuffer);
                                        // A decode that returns fewer or more than pcmFrameSize
                                        // samples drops the leftover and skips the rest of this
                                        // packet, including the SPP acknowledgement.
                                        if (count != pcmFrameSize) {
                                            bufferedBytes = 0;
                                            return;
                                        }
                                    }
                                }
                                // Frames are kept only once a request has created deviceRecorder;
                                // before that they are decoded and discarded.
                                if (deviceRecorder != null) {
                                    if (opusClosed) {
                                        StorageUtils.saveLocalRecordFile(frameBytes);
                                    } else {
                                        deviceRecorder.write(shortsToBytes(linearBuffer));
                                    }
                                }
                            }
                            copyLength = totalLength % frameSize;
                            System.arraycopy(packet, payloadOffset, frameBytes, bufferedBytes, copyLength);
                            bufferedBytes = copyLength;
                        } else {
                            System.arraycopy(packet, payloadOffset, frameBytes, bufferedBytes, payloadLength);
                            bufferedBytes += payloadLength;
                        }

                        // spp...
                        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                            sendRaw(InstructionConstants.SPP_DATA_ACK);
                        }
                    } catch (Exception e) {
                        // Any exception drops the partial frame so the next packet starts a fresh
                        // one.
                        bufferedBytes = 0;
                        Log.i("AVS_TAG", e.toString());
                        e.printStackTrace();
                    } finally {
                        drainPendingPackets();
                    }
                }
            }
        });
    }

    private void togglePlayPause() {
        // Playback toggles only when there is no manager or its device is connected.
        if (btManager == null || btManager.getState() == LPAVSBTManager.LpBleState.LP_BLE_STATE_CONNECTED) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        }
    }

    /**
     * Writes the state into byte 4 of the shared ACCOUNT_STATE array, then sends a copy; the other
     * send*State methods follow the same pattern with their own arrays.
     */
    void sendAccountState() {
        if (getAccount() != null) {
            InstructionConstants.ACCOUNT_STATE[4] = (byte) getAccount().getAccountState();
            sendRaw(InstructionConstants.ACCOUNT_STATE);
        }
    }

    void sendPlayerState() {
        if (getPlayer() != null) {
            InstructionConstants.NOTIFICATION_STATE[4] = (byte) getPlayer().getNotificationState();
            sendRaw(InstructionConstants.NOTIFICATION_STATE);
        }
    }

    void sendAlertState() {
        if (getPlayer() != null) {
            InstructionConstants.ALERT_STATE[4] = (byte) getPlayer().getAlertState();
            sendRaw(InstructionConstants.ALERT_STATE);
        }
    }

    void sendDownchannelState() {
        // Nothing is sent until the connection service is bound; the value is its network state,
        // cast to one byte.
        if (connectionService != null) {
            InstructionConstants.NETWORK_STATE[4] = (byte) connectionService.getNetworkState();
            sendRaw(InstructionConstants.NETWORK_STATE);
        }
    }

    private void refreshState() {
    }

    /**
     * @param localeIndex index into the supported locales, see LpAvsSettingsLocal
     * @param callback    Callback
     */
    public void updateLPAVSLocal(int localeIndex, AvsSendEventCallback callback) {
        // clear exists settings
        settings.clear();
        // localeIndex must be 0 to 9, in the order of LpAvsSettingsLocal; other values throw
        // ArrayIndexOutOfBoundsException. Clearing first means only this locale is sent.
        settings.add(new Setting(localeCodes[localeIndex]));
        // Example: index 2 sends a settings event for "en-GB" with an empty user agent through the
        // event queue.
        sendEvent(LPAVSEvent.getSettingsUpdated(settings), "", callback);
    }

    /**
     * Order must match the LpAvsSettingsLocal constants, since those values are used directly as
     * indexes.
     */
    private String[] localeCodes = {"en-US", "en-CA", "en-GB", "en-IN", "de-DE",
            "ja-JP", "fr-FR", "es-MX", "es-ES", "en-AU"};

    /**
     * LPAVSPlayer
     *
     * @return LPAVSPlayer
     */
    public LPAVSPlayer getPlayer() {
        return player;
    }

    public LPAlexaAccount getAccount() {
        return alexaAccount;
    }

    public LPAVSBTManager getBtManager() {
        return btManager;
    }

    AndroidSystemHandler getAndroidSystemHandler() {
        return androidSystemHandler;
    }

    /**
     * Produces little-endian 16-bit PCM: a sample 0x1234 becomes 0x34 then 0x12. With an SBC BLE
     * manager only the first half of the shorts is converted, so a 240-short SBC frame gives 240
     * bytes; an Opus frame of 320 shorts gives 640 bytes.
     */
    private byte[] shortsToBytes(short[] shorts) {
        int length = shorts.length;
        if (getBtManager() != null && getBtManager() instanceof BleManager && ((BleManager) getBtManager()).isSbc()) {
            length /= 2;
        }
        byte[] samples = new byte[length << 1];
        for (int i = 0; i < length; i++) {
            samples[i * 2] = (byte) shorts[i];
            samples[i * 2 + 1] = (byte) (shorts[i] >> 8);
        }
        return samples;
    }

    /**
     * Option -  Add LPAVSListener
     *
     * @param zentaLiaAVSListener LPAVSListener
     */
    public void registerAVSListener(AVSListener zentaLiaAVSListener) {
        // Duplicates and null are ignored, so registering twice does not cause double callbacks.
        if (zentaLiaAVSListener != null && !avsListeners.contains(zentaLiaAVSListener)) {
            avsListeners.add(zentaLiaAVSListener);
        }
    }

    /**
     * unRegister AVSListener
     *
     * @param zentaLiaAVSListener LPAVSListener
     */
    public void unRegisterAVSListener(AVSListener zentaLiaAVSListener) {
        if (zentaLiaAVSListener != null && avsListeners.contains(zentaLiaAVSListener)) {
            avsListeners.remove(zentaLiaAVSListener);
        }
    }

    /**
     * Alexa Listener
     *
     * @return List<AVSListener>
     */
    public List<AVSListener> getAVSListeners() {
        return avsListeners;
    }

    /**
     * Sets the endpoint and stores it in the preferences.
     *
     * @param endpoint endpoint
     */
    void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        // apply() writes the preference in the background; the field changes at once, so the next
        // URL uses the new endpoint.
        AvsUtil.getPreferences(context).edit().putString("url_endpoint", endpoint).apply();
    }

    /**
     * @return SpeechSendAudio
     */
    final SpeechSendAudio getSpeechSender() {
        // Built on first use and then reused, so isRunning and isCanceled always ask the same
        // sender about the current request.
        if (speechSender == null) {
            speechSender = new SpeechSendAudio(linkplayavsManager, androidSystemHandler);
        }
        return speechSender;
    }

    private GenericSendEvent getEventSender() {
        if (genericEventSender == null) {
            genericEventSender = new GenericSendEvent(linkplayavsManager, androidSystemHandler);
        }
        return genericEventSender;
    }

    void dispatchMessage(LPAVSMessage message) {
        // A null message is ignored; otherwise listeners are called in registration order on the
        // caller's thread.
        if (message != null) {
            for (AVSListener listener : getAVSListeners()) {
                listener.zentaLiaAVSMessageCome(message);
            }
        }
    }

    void setLastMessage(LPAVSMessage message) {
        lastMessage = message;
    }

    void setLastRenderMessage(LPAVSMessage message) {
        lastRenderMessage = message;
    }

    /**
     * cache true replays lastMessage and false replays lastRenderMessage; when the chosen message
     * is missing, each listener gets an empty player-info placeholder with no title, not playing,
     * and next and repeat set.
     */
    void sendRenderInfo(boolean cache) {
        if (cache) {
            if (lastMessage == null) {
                for (AVSListener listener : getAVSListeners()) {
                    String albumArtUri = "";
                    String artistName = "";
                    String audioItemId = "";
                    String mediaId = "";
                    String title = "";
                    long duration = 0L;
                    boolean isPlaying = false;
                    boolean isNext = true;
                    boolean isPrevious = false;
                    boolean isShuffle = false;
                    boolean isRepeat = true;
                    boolean isLooping = false;
                    LPAVSRenderPlayerInfo placeholder = new LPAVSRenderPlayerInfo(albumArtUri, artistName,
                            audioItemId, mediaId, title, duration, new LPAVSImage("", 0, 0), isPlaying, isNext,
                            isPrevious, isShuffle, isRepeat, isLooping);
                    listener.zentaLiaAVSMessageCome(placeholder);
                }
            } else {
                dispatchMessage(lastMessage);
            }
        } else {
            if (lastRenderMessage == null) {
                sendEmptyRenderInfo();
            } else {
                dispatchMessage(lastRenderMessage);
            }
        }
    }

    void sendEmptyRenderInfo() {
        for (AVSListener listener : getAVSListeners()) {
            String albumArtUri = "";
            String artistName = "";
            String audioItemId = "";
            String mediaId = "";
            String title = "";
            long duration = 0L;
            boolean isPlaying = false;
            boolean isNext = true;
            boolean isPrevious = false;
            boolean isShuffle = false;
            boolean isRepeat = true;
            boolean isLooping = false;
            LPAVSRenderPlayerInfo placeholder = new LPAVSRenderPlayerInfo(albumArtUri, artistName,
                    audioItemId, mediaId, title, duration, new LPAVSImage("", 0, 0), isPlaying, isNext,
                    isPrevious, isShuffle, isRepeat, isLooping);
            listener.zentaLiaAVSMessageCome(placeholder);
        }
    }

    public int getSpeechState() {
        return speechState;
    }

    public void setSpeechState(int speechState) {
        // While the service reports network state 0 the change is dropped entirely: not stored,
        // not passed to listeners and not sent to the accessory. Without a bound service every
        // change goes through.
        if (connectionService != null && connectionService.getNetworkState() == 0) {
            Log.i("AVS_TAG", "未连接网络 , 不更新speech状态");
        } else {
            this.speechState = speechState;
            Log.i("AVS_TAG", " SpeechState === " + speechState);
            for (AVSListener listener : getAVSListeners()) {
                listener.zentaLiaAVSSpeechStateChange(this.speechState);
            }
            sendSpeechState();
        }
    }

    private void sendSpeechState() {
        InstructionConstants.SPEECH_STATE[4] = (byte) speechState;
        sendRaw(InstructionConstants.SPEECH_STATE);
    }

    /**
     * Streams audio as the request body until the sender is cancelled, a stop-capture arrives or
     * the 8-second timeout fires. BLE and SPP read decoded accessory audio from deviceRecorder,
     * TRULYHANDSFREE drains the console, and any other type reads the local recorder. After each
     * loop the pending timeout is removed so it does not fire after this body has finished.
     */
    DataRequestBody recordBody = new DataRequestBody() {

        @Override
        public void writeTo(@NonNull RequestBodySink sink) {
            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                while (deviceRecorder != null && !getSpeechSender().isCanceled()
                        && !receivedStopCapture && !recognizeTimedOut) {
                    byte[] data = deviceRecorder.read();
                    recordedBytes += data.length;
                    sink.write(data);
                    // A 10 ms pause between reads keeps the loop from spinning between
                    // deviceRecorder reads.
                    SystemClock.sleep(10);
                }
                if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                    timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
                }
                stopDeviceRecording();
            } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                while (trulyHandsfreeConsole != null && !getSpeechSender().isCanceled()
                        && !receivedStopCapture && !recognizeTimedOut) {
                    byte[] buffer = trulyHandsfreeConsole.consumeRecording();
                    recordedBytes += buffer.length;
                    sink.write(buffer);
                    SystemClock.sleep(10);
                }

                if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                    timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
                }

                if (debugListener != null) {
                    debugListener.StopRecord(recordedBytes);
                }
                recordedBytes = 0;
                // The wake-word path ends here itself: it reports the byte count, resets it, moves
                // to PROCESSING and plays the stop sound unless the request was cancelled.
                setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);

                if (!getSpeechSender().isCanceled()) {
                    playSound(talkStopSound);
                }

            } else {
                while (localAudioRecorder != null && !getSpeechSender().isCanceled()
                        && !receivedStopCapture && !recognizeTimedOut) {
                    byte[] data = localAudioRecorder.read();
                    // When no local data is ready the loop waits 10 ms; data that is ready is
                    // written at once without pausing.
                    if (data != null) {
                        recordedBytes += data.length;
                        sink.write(data);
                    } else {
                        SystemClock.sleep(10);
                    }
                }
                if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                    timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
                }
                stopLocalRecording();
            }
        }
    };

    /**
     * Plays the stop sound at half volume unless prompts are off or the request was cancelled.
     * With a device recorder it tells the accessory to stop, moves to PROCESSING, drops waiting
     * packets, closes the capture files and reports the byte count.
     */
    private void stopDeviceRecording() {
        if (!closePromptSwitch && !getSpeechSender().isCanceled()) {
            soundPool.play(talkStopSound, 0.5f, 0.5f, 0, 0, 1);
        }

        if (deviceRecorder != null) {
            sendStopDeviceRecordData();
            setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);
            pendingPackets.clear();
            StorageUtils.stopSaveLocalRecodeFile();
            StorageUtils.stopSaveSBCEncoderFile();

            if (debugListener != null) {
                debugListener.StopRecord(recordedBytes);
            }
            recordedBytes = 0;
        }
    }

    /**
     * Stops manager recording if a manager exists, tells the accessory to stop for BLE types,
     * moves to PROCESSING and releases the local microphone.
     */
    private void stopLocalRecording() {
        if (btManager != null) {
            btManager.stopRecord();
        }

        sendStopDeviceRecordData();
        setSpeechState(LpSpeechState.LP_SPEECH_STATE_PROCESSING);
        if (localAudioRecorder != null) {
            localAudioRecorder.stop();

            if (debugListener != null) {
                debugListener.StopRecord(recordedBytes);
            }
            recordedBytes = 0;
        }
    }

    /**
     * Sent with each live request; "FAR_FIELD", compared without regard to case, also makes
     * sendAudioRequest attach an initiator. initTrulyHandsfree and setProfile change it.
     */
    String profile = "NEAR_FIELD";

    /**
     * Sends only while a manager exists and connected is true; otherwise the instruction is
     * dropped, not queued.
     */
    private void sendRaw(byte[] data) {
        if (btManager != null && connected) {
            // A copy: the state arrays are shared and change again before the send thread writes them.
            btManager.sendData(data.clone());
        }
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Tells the accessory first, then sets the flag, so drainPendingPackets switches to saving raw
     * frames for later packets.
     */
    public void closeOpus() {
        sendRaw(InstructionConstants.CLOSE_OPUS);
        opusClosed = true;
    }

    public void openOpus() {
        sendRaw(InstructionConstants.OPEN_OPUS);
        opusClosed = false;
    }

    /**
     * HFP and TRULYHANDSFREE send no stop instruction.
     */
    public void sendStopDeviceRecordData() {
        if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            sendRaw(InstructionConstants.BLE_STOP_RECORD);
        } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
            sendRaw(InstructionConstants.SPP_STOP_RECORD);
        }
    }

    /**
     * A press during an alert only silences it; a press during a running request cancels it;
     * otherwise recognition starts if logged in and online.
     */
    public void startRecognize() {
        resetIdleTimer();
        if (player.isAlertActive()) {
            player.stopAlertPlayback();
            return;
        }
        if (getSpeechSender().isRunning()) {
            cancelAudioRequest(false);
            player.interruptSpeech();
            player.removeHandlerMessage(LPAVSPlayer.MSG_EXPECT_SPEECH);
            if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
            }
        } else {
            startRecognizeCore(false);
        }
    }

    Initiator pendingInitiator;

    /**
     * Skips the alert and cancel checks; the initiator is used by the next sendAudioRequest with
     * the FAR_FIELD profile and then cleared.
     */
    void startRecognizeWithInitiator(Initiator initiator) {
        resetIdleTimer();
        pendingInitiator = initiator;
        startRecognizeCore(false);
    }

    /**
     * handleOffline plays a prompt and stops everything when logged out or offline. BLE, HFP_BLE
     * and SPP only send the talk-down instruction, so no request starts on this path; HFP with a
     * manager starts its recording; any other case clears and arms the console when present and
     * starts the request, passing wakeup as the wake-word flag.
     */
    private void startRecognizeCore(boolean wakeup) {
        if (!handleOffline()) {
            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
                sendRaw(InstructionConstants.BLE_TALK_DOWN);
            } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                sendRaw(InstructionConstants.SPP_TALK_DOWN);
            } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE) {
                sendRaw(InstructionConstants.BLE_TALK_DOWN);
            } else if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP && btManager != null) {
                btManager.startRecord();
            } else {
                if (trulyHandsfreeConsole != null){
                    trulyHandsfreeConsole.clearBuffer();
                    trulyHandsfreeConsole.setRecognize(true);
                }
                sendAudioRequest(wakeup);
            }
        }
    }

    /**
     * Big-endian: 258 gives {0, 0, 1, 2}; each shift keeps only the low 8 bits through the byte
     * cast.
     */
    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (n >> (24 - i * 8));
        }
        return b;
    }

    /**
     * Uses startRecognizeAsync, which uploads the stored file through readFileBody instead of
     * streaming live audio.
     */
    public void startLinstening() {
        startRecognizeAsync();
    }

    private MediaPlayer getMediaPlayer() {
        // The stream type is chosen once, on creation, from the protocol type at that moment;
        // later protocol changes keep the first choice.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
        return mediaPlayer;
    }

    /**
     * Stops and resets the shared player, then plays the silent clip; in plain HFP setProtocolType
     * calls it right before requesting audio focus. Errors are only printed.
     */
    private void playSilence() {
        getMediaPlayer().stop();
        getMediaPlayer().reset();

        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.silence);
            if (afd != null) {
                getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                getMediaPlayer().prepare();
                afd.close();
                getMediaPlayer().start();
                System.out.println("播放无声音乐...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true plays the talk-start clip and false the no-login clip; stopping and resetting the
     * shared player first cuts off any silent clip or earlier prompt.
     */
    private void playPromptSound(boolean talkStart) {
        getMediaPlayer().stop();
        getMediaPlayer().reset();
        try {
            // 录音提示音
            AssetFileDescriptor afd = null;
            if (talkStart) {
                afd = context.getResources().openRawResourceFd(R.raw.talk_start_t);
            } else {
                afd = context.getResources().openRawResourceFd(R.raw.no_login);
            }
            if (afd != null) {
                getMediaPlayer().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                getMediaPlayer().prepare();
                afd.close();
                getMediaPlayer().start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the previous lost-connection prompt, blocks the calling thread for one second, then
     * plays it again.
     */
    public void playLostConnect() {
        soundPool.stop(lostConnectStreamId);
        SystemClock.sleep(1000);
        lostConnectStreamId = playSound(lostConnectSound);
    }

    /**
     * @return true = is not login or not connect success
     */
    private boolean handleOffline() {
        // Login is checked first, so a logged-out user who is also offline hears only the no-login
        // prompt. Network state 0 counts as offline; without a bound service the network counts as
        // available.
        if (alexaAccount.getState() == LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
            soundPool.stop(noLoginStreamId);
            noLoginStreamId = playSound(noLoginSound);
            return true;
        } else if (connectionService != null && connectionService.getNetworkState() == 0) {
            soundPool.stop(lostConnectStreamId);
            lostConnectStreamId = playSound(lostConnectSound);
            return true;
        }
        return false;
    }

    /**
     * The same start-or-cancel toggle as sendAudioRequest, but the body is readFileBody. BLE and
     * SPP start deviceRecorder; other types play the start prompt and restart the local recorder,
     * except TRULYHANDSFREE, which uses the FAR_FIELD profile name instead.
     */
    private synchronized void startRecognizeAsync() {
        if (getSpeechSender().isRunning()) {
            cancelAudioRequest(false);
            player.interruptSpeech();
            player.removeHandlerMessage(LPAVSPlayer.MSG_EXPECT_SPEECH);
            if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
            }
        } else {
            ThreadPoolUtil.getInstance().getSendAudioThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (getAVSListeners() != null) {
                        alexaAccount.checkLoggedIn(new AvsAccountStateCallback() {
                            @Override
                            public void onAccountValid(String token) {
                                player.removeHandlerMessage(LPAVSPlayer.MSG_EXPECT_SPEECH);
                                setReceivedStopCapture(false);
                                recognizeTimedOut = false;
                                bufferedBytes = 0;
                                pendingPackets.clear();
                                String profileName = "NEAR_FIELD";
                                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                                    if (deviceRecorder == null) {
                                        deviceRecorder = new DeviceRecorder(context);
                                    }
                                    deviceRecorder.start();
                                } else {
                                    playPromptSound(true);
                                    if (getProtocolType() != LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                                        if (localAudioRecorder == null) {
                                            localAudioRecorder = new LocalAudioRecorder(context);
                                        }
                                        localAudioRecorder.stop();
                                        localAudioRecorder.start();
                                    } else {
                                        profileName = "FAR_FIELD";
                                    }
                                }
                                setSpeechState(LpSpeechState.LP_SPEECH_STATE_LISTENING);
                                if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                                    timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
                                }
                                // Arms the 8-second limit; when it fires, recognizeTimedOut stops
                                // the recordBody loops.
                                timeoutHandler.sendEmptyMessageDelayed(MSG_RECOGNIZE_TIMEOUT, 8000);
                                if (debugListener != null) {
                                    debugListener.recognizeAVS();
                                }
                                getSpeechSender().sendAudio(getEventsUrl(), token, readFileBody, profileName);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onAccountNotLogin() {
                                // Plain HFP plays the no-login clip through MediaPlayer; every
                                // other type uses the SoundPool prompt, stopping the previous one
                                // first.
                                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                                    playPromptSound(false);
                                } else {
                                    soundPool.stop(noLoginStreamId);
                                    noLoginStreamId = playSound(noLoginSound);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private DataRequestBody readFileBody = new DataRequestBody() {
        @Override
        public void writeTo(@NonNull RequestBodySink sink) {
            // The upload is the recorded file, so the microphone started for it is released here.
            if (localAudioRecorder != null) {
                localAudioRecorder.stop();
            }
            sink.write(Objects.requireNonNull(StorageUtils.readFile()));
        }
    };

    /**
     * Acts as a toggle: while a request runs a call cancels it and interrupts speech. Otherwise a
     * worker thread checks login and, on success, resets capture flags and buffered audio, starts
     * the recorder for the protocol, moves to LISTENING, arms the 8-second timeout and streams
     * recordBody. A missing login plays the no-login prompt; failures are only printed.
     */
    public synchronized void sendAudioRequest(boolean isWakeOnVoice) {
        if (getSpeechSender().isRunning()) {
            cancelAudioRequest(false);
            player.interruptSpeech();
            player.removeHandlerMessage(LPAVSPlayer.MSG_EXPECT_SPEECH);
            if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
            }
        } else {
            ThreadPoolUtil.getInstance().getSendAudioThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (getAVSListeners() != null) {
                        alexaAccount.checkLoggedIn(new AvsAccountStateCallback() {
                            @Override
                            public void onAccountValid(String token) {
                                player.removeHandlerMessage(LPAVSPlayer.MSG_EXPECT_SPEECH);
                                setReceivedStopCapture(false);
                                recognizeTimedOut = false;
                                // Clearing bufferedBytes and the packet queue keeps audio left
                                // from a previous request out of the new frames.
                                bufferedBytes = 0;
                                pendingPackets.clear();

                                if (opusClosed) {
                                    StorageUtils.startSaveLocalRecodeFile("closeOpus.raw");
                                    StorageUtils.deleteLocalFile("closeOpus.txt");
                                } else {
                                    StorageUtils.startSaveLocalRecodeFile("SBCDecorder.raw");
                                    StorageUtils.deleteLocalFile("openOpus.txt");
                                }

                                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_BLE
                                        || getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_SPP) {
                                    if (deviceRecorder == null) {
                                        deviceRecorder = new DeviceRecorder(context);
                                    }
                                    deviceRecorder.start();
                                } else {
                                    playPromptSound(true);
                                    if (getProtocolType() != LpAvsProtocolType.LP_AVS_PROTOCOL_TRULYHANDSFREE) {
                                        if (localAudioRecorder == null) {
                                            localAudioRecorder = new LocalAudioRecorder(context);
                                        }
                                        localAudioRecorder.stop();
                                        localAudioRecorder.start();
                                    }
                                }

                                // A pending initiator takes precedence and is used once; otherwise
                                // a wake-word start sends WAKEWORD with an empty payload and
                                // anything else sends TAP without a payload.
                                if (profile.equalsIgnoreCase("FAR_FIELD")) {
                                    Initiator initiator = new Initiator();
                                    if (pendingInitiator == null) {
                                        if (isWakeOnVoice) {
                                            initiator.setType("WAKEWORD");
                                            initiator.setPayload(new Initiator.InitiatorPayload());
                                        } else {
                                            initiator.setType("TAP");
                                        }
                                    } else {
                                        initiator.setType(pendingInitiator.getType());
                                        initiator.setPayload(pendingInitiator.getPayload());
                                        pendingInitiator = null;
                                    }
                                    getSpeechSender().setInitiator(initiator);
                                }

                                setSpeechState(LpSpeechState.LP_SPEECH_STATE_LISTENING);

                                if (timeoutHandler.hasMessages(MSG_RECOGNIZE_TIMEOUT)) {
                                    timeoutHandler.removeMessages(MSG_RECOGNIZE_TIMEOUT);
                                }
                                timeoutHandler.sendEmptyMessageDelayed(MSG_RECOGNIZE_TIMEOUT, 8000);
                                if (debugListener != null) {
                                    debugListener.recognizeAVS();
                                }
                                getSpeechSender().sendAudio(getEventsUrl(), token, recordBody, profile);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onAccountNotLogin() {
                                if (getProtocolType() == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP) {
                                    playPromptSound(false);
                                } else {
                                    soundPool.stop(noLoginStreamId);
                                    noLoginStreamId = playSound(noLoginSound);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs on a cached thread after a login check; isButton is passed unchanged to cancelRequest
     * and is true only from stopRecognize.
     */
    private synchronized void cancelAudioRequest(boolean isButton) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                alexaAccount.checkLoggedIn(new AvsAccountStateCallback() {
                    @Override
                    public void onAccountValid(String token) {
                        getSpeechSender().cancelRequest(isButton);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onAccountNotLogin() {
                        Log.i("AVS_TAG", "LPAVSManager : cancelAudioRequest 未登录...");
                    }
                });
            }
        });

    }

    public void stopRecognize() {
        // Passes true so the sender treats the cancel as a button stop, unlike the internal
        // cancels that pass false.
        cancelAudioRequest(true);
    }

    public void sendVolumeChangedEvent(long currentVolume, boolean mute, AvsSendEventCallback callback) {
        // Queued like every other event with an empty user agent; MyVolumeReceiver calls it with a
        // null callback.
        sendEvent(LPAVSEvent.getVolumeChangedEvent(currentVolume, mute), "", callback);
    }

    /**
     * @param currentVolume current volume
     * @param isMute        is mute
     */
    public void sendMutedEvent(long currentVolume, boolean isMute, AvsSendEventCallback callback) {
        sendEvent(LPAVSEvent.getMuteEvent(currentVolume, isMute), "", callback);
    }

    /**
     * @param callback Callback
     */
    public void sendExpectSpeechTimeoutEvent(AvsSendEventCallback callback) {
        sendEvent(LPAVSEvent.getExpectSpeechTimedOutEvent(), "", callback);
    }

    /**
     * @param eventData event data
     * @param userAgent ua
     * @param callback  Callback
     */
    public void sendEvent(String eventData, String userAgent, AvsSendEventCallback callback) {
        // Events are queued. Each checkEventQueue task sends every queued entry, oldest first.
        eventQueue.add(new EventQueueEntity(eventData, userAgent, callback));
        // Each call schedules its own drain task, so one task may already have sent entries that a
        // later task then finds gone.
        checkEventQueue();
    }

    /**
     * send queue
     */
    public void checkEventQueue() {
        ThreadPoolUtil.getInstance().getSendEventThread().execute(new Runnable() {
            @Override
            public void run() {
                // A task that finds the queue empty does nothing and skips the login check.
                if (eventQueue.size() != 0) {
                    // When the account is not logged in or the check fails, the entries stay queued
                    // and go out with a later event's task.
                    alexaAccount.checkLoggedIn(new AvsAccountStateCallback() {
                        @Override
                        public void onAccountValid(String token) {
                            EventQueueEntity entity;
                            while (true) {
                                try {
                                    // remove(0) on an empty list throws, which is how the loop
                                    // ends; each removal is atomic on the synchronized list, so an
                                    // entry is sent once even when two tasks drain together.
                                    entity = eventQueue.remove(0);
                                } catch (IndexOutOfBoundsException e) {
                                    return;
                                }
                                getEventSender().sendEvent(getEventsUrl(), token, entity);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                        }

                        @Override
                        public void onAccountNotLogin() {
                        }
                    });
                }
            }
        });
    }

    /**
     * @return String
     */
    private String getEndpoint() {
        return endpoint;
    }

    /**
     * @return String
     */
    String getPingUrl() {
        // The endpoint followed by "/ping".
        return getEndpoint() + "/ping";
    }

    /**
     * @return String
     */
    final String getEventsUrl() {
        // Builds "<endpoint>/<alexa_api_version>/events"; getDirectivesUrl follows the same shape
        // with "/directives".
        return getEndpoint() +
                "/" +
                context.getString(R.string.alexa_api_version) +
                "/events";
    }

    /**
     * @return String
     */
    String getDirectivesUrl() {
        return getEndpoint() +
                "/" +
                context.getString(R.string.alexa_api_version) +
                "/directives";
    }

    @Override
    public void onHfpStart() {
        // Only HFP and HFP_BLE react: a request starts with the wake-word flag off and listeners
        // switch to record mode.
        if (protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP || protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            sendAudioRequest(false);
            for (AVSListener listener : avsListeners) {
                listener.lpAvsRecorderModeRecord();
            }
        }
    }

    @Override
    public void onHfpStop() {
        // Plays the stop sound unless prompts are off or the request was cancelled, then switches
        // listeners back to playback; the request itself is ended by recordBody, not here.
        if (protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP || protocolType == LpAvsProtocolType.LP_AVS_PROTOCOL_HFP_BLE) {
            if (!closePromptSwitch && !getSpeechSender().isCanceled()) {
                playSound(talkStopSound);
            }

            for (AVSListener listener : avsListeners) {
                listener.lpAvsRecorderModePlayback();
            }
        }
    }

    @Override
    public void onRecognize() {
        // Wake-word callback: resets the idle count and starts recognition with wakeup true, which
        // reaches sendAudioRequest only on the direct-request branch of startRecognizeCore.
        resetIdleTimer();
        startRecognizeCore(true);
    }

    @Override
    public void onForeground() {
        Log.i("AVS_TAG", "App Foreground");
        refreshState();
    }

    @Override
    public void onBackground() {
        Log.i("AVS_TAG", "App Background");
        refreshState();
    }

    /**
     * send inactivity timer
     */
    private void startInactivityTimer() {
        // The loop never ends; it counts seconds and at each multiple of 3600 idle seconds, e.g.
        // 3600 then 7200 without a reset, refreshes player state and queues an inactivity report
        // carrying the count, with no callback.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                idleSeconds = 0;
                while (true) {
                    idleSeconds++;
                    SystemClock.sleep(1000);
                    if (idleSeconds != 0 && idleSeconds % 3600 == 0) {
                        if (getPlayer() != null) {
                            getPlayer().updateState();
                        }

                        sendEvent(LPAVSEvent.getUserInactivityReportEvent(idleSeconds), "", null);
                    }
                }
            }
        });
    }

    void resetIdleTimer() {
        idleSeconds = 0;
    }

    @SuppressLint("HandlerLeak")
    Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECOGNIZE_TIMEOUT:
                    recognizeTimedOut = true;
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
