/*
 * Runs a firmware upgrade over the Actions Bluz library. onOtaCanUpgrade registers a one-shot
 * device listener and then asks the Bluetooth manager to drop its normal link. When that link
 * reports idle, the listener unregisters itself and connectOta opens the OTA link on the main
 * thread. On connect, a BluzManager and an OTAUpdater are built and wired together: the updater's
 * outgoing packets pass through onSend into sendCustomData, and incoming custom data goes to
 * otaUpdater.onReceive. The firmware version check then leads to the module check and startUpdate,
 * with progress, success or failure reported to the inherited callback. A disconnect releases both
 * helpers and reports a failure unless the upgradeComplete flag from the base class was already
 * set.
 */
package com.zentalia.lpvr.blelib.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnCheckFirmwareListener;
import com.actions.ibluz.ota.updater.OnSendOtaDataListener;
import com.actions.ibluz.ota.updater.OnUpdateListener;
import com.actions.ibluz.ota.updater.Update;
import com.actions.ibluz.ota.updater.UpdatePartConfig;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.BtConfig;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrlistener.DeviceListener;

import java.io.InputStream;

/**
 * Implements OnSendOtaDataListener so the updater can hand this class every packet it needs to
 * send to the device.
 */
public class ActionOtaManager extends LPAVSOTAManager implements OnSendOtaDataListener {

    /**
     * Created on connect and released on disconnect. It is null while no OTA link is up, which
     * makes stop and checkFirmwareVersion do nothing.
     */
    private OTAUpdater otaUpdater;
    /**
     * Carries OTA packets both ways. It is null before onDeviceConnected and after
     * releaseBluzManager.
     */
    private BluzManager bluzManager;
    /**
     * Parsed from the OTA.xml asset before every connect, and keeps its previous value if parsing
     * fails.
     */
    private UpdatePartConfig partConfig;
    /**
     * Created once by getBluzDevice and reused for later upgrades.
     */
    private IBluzDevice bluzDevice;
    /**
     * Read from the built update package; moduleNum is matched against expectedModuleNum before
     * the update may start.
     */
    private String fileVersion = "";
    private String moduleNum = "";

    /**
     * Reported by the device in the firmware check. expectedModuleNum is the device's module
     * number that the package must match.
     */
    private String firmwareVersion;
    private String expectedModuleNum;
    /**
     * Last progress fraction sent to the callback, between 0.01 and 1.
     */
    private float upgradeProgress;
    private final LPAVSBTManager btManager;

    public ActionOtaManager(@NonNull Context context) {
        super(context);
        Log.i("ACTION_OTA_TAG", "create ActionOtaManager...");
        // May be null, in which case onOtaCanUpgrade only resets the base state and never
        // connects.
        btManager = LPAVSManager.getInstance(context).getBtManager();
    }

    @Override
    public void onOtaCanUpgrade() {
        // Clears upgradeComplete so that a disconnect during this run counts as a failure until
        // onUpdateComplete sets it again.
        super.onOtaCanUpgrade();
        if (btManager != null) {
            btManager.registerListener(new DeviceListener() {
                @Override
                public void onStateChanged(BaseDevice device) {
                    super.onStateChanged(device);
                    if (device == null) return;
                    // Only an idle state with a known Bluetooth device opens the OTA link. Any
                    // other state change leaves the listener registered and waiting.
                    if (device.isIdle() && device.getBluetoothDevice() != null) {
                        // Once per upgrade; removed after the manager's listener loop ends.
                        final DeviceListener self = this;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                btManager.unRegisterListener(self);
                            }
                        });
                        // connectOta also posts to the main looper, so its work runs after the
                        // unregister posted just above.
                        connectOta();
                    }
                }

            });
            // The listener is registered before this disconnect so the idle state it causes is not
            // missed.
            btManager.actionOtaDisconnect();
        }

    }

    /**
     * Runs on the main thread: it reloads the part config, then connects the Bluz device to the
     * manager's current valid device. The result arrives in connectionListener.
     */
    private void connectOta() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadOtaConfig();
                Log.i("BLE_TAG", " ActionOtaManager : 开始连接ota...");
                bluzDevice = getBluzDevice();
                bluzDevice.setOnConnectionListener(connectionListener);
                bluzDevice.connect(btManager.getValidDevice().getBluetoothDevice());
            }
        });
    }


    @Override
    public void stop() {
        if (otaUpdater != null)
            otaUpdater.suspendUpdate();
    }

    private IBluzDevice getBluzDevice() {
        if (bluzDevice == null) {
            // The factory UUID is set before the first getDevice call so the device is created on
            // the OTA channel. Later calls return the cached instance.
            BluzDeviceFactory.setUUID(BtConfig.OTA_UUID);
            bluzDevice = BluzDeviceFactory.getDevice(context);
        }
        return bluzDevice;
    }

    private void loadOtaConfig() {
        // The asset stream is closed by try-with-resources. Any failure is only printed, leaving
        // partConfig unchanged.
        try (InputStream inputStream = context.getAssets().open("OTA.xml")) {
            partConfig = new UpdatePartConfig(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes Bluz connection events to onDeviceConnected and onDeviceDisconnected.
     */
    private IBluzDevice.OnConnectionListener connectionListener = new IBluzDevice.OnConnectionListener() {

        @Override
        public void onConnected(BluetoothDevice bluetoothDevice) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : onConnected");
            onDeviceConnected();
        }

        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : onDisconnected");
            onDeviceDisconnected();
        }
    };

    /**
     * Order matters: the updater's data listener is set on bluzManager, so the manager must exist
     * first, and the version check needs the updater.
     */
    private void onDeviceConnected() {
        Log.i("ACTION_OTA_TAG", "setBluzDeviceChanged");
//初始化bluz
        initBluzManager();
//初始化otaUpdater
        initOtaUpdater();
//查询机器的固件版本号和模块号
        checkFirmwareVersion();

    }

    private void initBluzManager() {
        if (bluzDevice == null) {
            bluzManager = null;
        } else {
            // Once the manager is ready, it pushes the system time and calls setForeground(true).
            // The null check covers a release that happened before onReady.
            bluzManager = new BluzManager(context, bluzDevice, new BluzManagerData.OnManagerReadyListener() {
                @Override
                public void onReady() {
                    Log.i("ACTION_OTA_TAG", "BluzManager onReady: ");
                    if (bluzManager != null) {
                        bluzManager.setSystemTime();
                        bluzManager.setForeground(true);
                    }
                }
            });
        }
    }

    /**
     * Builds the updater once per connection, passing this class as its send listener. Every
     * custom data packet from the device is fed into otaUpdater.onReceive.
     */
    private void initOtaUpdater() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : initOtaUpdater");
        if (otaUpdater == null) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : getOtaUpdater: new one");
            otaUpdater = new OTAUpdater(context, this);

            bluzManager.setOnCustomDataListener(new BluzManagerData.OnCustomDataListener() {
                                                    @Override
                                                    public void onReady(byte[] data) {
                                                        otaUpdater.onReceive(data);
                                                    }
                                                }
            );
        }
    }

    private void onDeviceDisconnected() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : setBluzDeviceDisconnected");

        // Any disconnect ends the session: both helpers are released and upgrading is cleared. The
        // callback gets an upgrade error only if upgradeComplete was not set.
        releaseOtaUpdater();
        releaseBluzManager();
        upgrading = false;
        if (callback != null && !upgradeComplete)
            callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);

    }

    private void releaseOtaUpdater() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : releaseOta");
        if (otaUpdater != null) {
            otaUpdater.release();
            otaUpdater = null;
        }
    }

    private void releaseBluzManager() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : releaseManager: ");
        if (bluzManager != null) {
            bluzManager.setOnGlobalUIChangedListener(null);
            bluzManager.release();
            bluzManager = null;
        }
    }

    /**
     * On success, the device's version and module number are stored and the update starts at once.
     * On error, the callback gets an upgrade error.
     */
    private void checkFirmwareVersion() {
        if (otaUpdater != null)
            otaUpdater.getFirmWareVersion(new OnCheckFirmwareListener() {
                @Override
                public void onCheckFWVersionSuccess(String machineVersion, String machineModuleNum) {
                    firmwareVersion = machineVersion;
                    expectedModuleNum = machineModuleNum;
                    startFirmwareUpdate();
                }

                @Override
                public void onCheckFWVersionError(int errorCode) {
                    if (callback != null)
                        callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
                }
            });
    }

    /**
     * Builds the update from firmwarePath and partConfig. The module mismatch thrown below lands
     * in the same catch as any other exception, which suspends the updater and reports an upgrade
     * error.
     */
    private void startFirmwareUpdate() {
        Update.Builder builder = new Update.Builder();
        try {
//添加升级固件
            if (firmwarePath != null && firmwarePath.length() > 0) {
                builder.addFirmware(firmwarePath);
            }
            System.out.println(firmwarePath);

            builder.listener(new OnUpdateListener() {
                @Override
                public void onUpdateProgress(int currentProgress, int maxProgress) {
                    // Below 50 steps the progress stays at 0.01. Otherwise the fraction is offset
                    // by 0.01 and capped at 1: 500 of 1000 gives 0.51, and 995 of 1000 gives
                    // 1.005, which is capped to 1.
                    if (maxProgress < 50) {
                        upgradeProgress = 0.01f;
                    } else {
                        upgradeProgress = (float) (currentProgress) / maxProgress + 0.01f;
                        if (upgradeProgress >= 1) {
                            upgradeProgress = 1;
                        }
                    }
                    if (callback != null)
                        callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, upgradeProgress);
                    System.out.println("currentProgress === " + currentProgress + "  maxProgress == " + maxProgress);
                }

                @Override
                public void onUpdateError(int errorCode) {
                    // The callback is told first. The switch only logs the listed codes, and any
                    // other code is not logged.
                    if (callback != null)
                        callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
                    switch (errorCode) {
                        case 1:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_FW_TOO_LARGE");
                            break;
                        case 2:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_FW_MISMATCH");
                            break;
                        case 3:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_VERSION_NAME_ILLEGAL");
                            break;
                        case 4:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_PART_CHEKSUM_FAIL");
                            break;
                        case 153:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_UNKNOWN");
                            break;
                    }
                }

                @Override
                public void onUpdateComplete() {
                    Log.i("ACTION_OTA_TAG", " ActionOtaManager : onUpdateComplete");
                    // Set before finishUpdate so that any later disconnect is not reported as a
                    // failure by onDeviceDisconnected.
                    upgradeComplete = true;
                    finishUpdate();
                }
            });
//添加升级配置
            builder.partConfig(partConfig);
//生成updater
            Update update = builder.build();
//记录固件模块号和版本号

            fileVersion = update.getFileVersion();
            moduleNum = update.getModuleNum();

            Log.i("ACTION_OTA_TAG", " ActionOtaManager : mFileModuleNum" );
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : mMachineModuleNum" );
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : NORMAL_PART" );

            // The update may start when the package's module number equals the device's, or when
            // it is the fixed normal-partition marker string.
            if (moduleNum.equals(expectedModuleNum) || moduleNum.equals("普通分区")) {
                //可以升级
                if (otaUpdater != null) {
                    // upgrading turns true only after the module check passes, so isUpgrading
                    // stays false during the connect and version check.
                    upgrading = true;
                    otaUpdater.startUpdate(update);
                    Log.i("ACTION_OTA_TAG", " ActionOtaManager : startUpdate");
                }
            } else {
                //FW ID 错误，不能升级 (reported below)
                throw new IllegalArgumentException("Can not update machine using firmware with different module num.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (otaUpdater != null)
                otaUpdater.suspendUpdate();
            if (callback != null)
                callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
        }
    }

    /**
     * Clears upgrading, asks the updater to confirm the update and reboot, and then reports
     * success.
     */
    private void finishUpdate() {
        upgrading = false;
        if (otaUpdater != null)
            otaUpdater.confirmUpdateAndReboot();
        if (callback != null)
            callback.lpavsOTAUpgradeSuccess();
    }


    /****************************************************OnSendOtaDataListener***************************************************************/

    @Override
    public void onSend(byte[] bytes) {
        // Outbound updater packets are sent as custom data and are dropped while no manager
        // exists.
        if (bluzManager != null)
            bluzManager.sendCustomData(bytes);
    }
}
