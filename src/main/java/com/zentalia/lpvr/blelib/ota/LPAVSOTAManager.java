/*
 * Base class for the firmware upgrade managers. It asks a web service whether newer firmware
 * exists, keeps the answer, has OTADownloadManager fetch the files, and passes a downloaded file's
 * path to the subclass through onOtaCanUpgrade. The usual order is this: deviceinfoReceived stores
 * the device info and runs check on a pooled thread. A successful check stores latestOtaEntity and
 * fills the shared notifyEntity. start then compares that entity with the download cache and
 * either upgrades or downloads again. startOTA skips all of this and upgrades from a given path,
 * while subclasses read firmwarePath and callback and maintain the upgrading and upgradeComplete
 * flags.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class LPAVSOTAManager {

    protected Context context;
    protected LPAVSOTAManagerCallback callback;
    /**
     * Set by setFirmwarePath before onOtaCanUpgrade; subclasses read it to build the update.
     */
    protected String firmwarePath;
    private DeviceInformation deviceInfo;
    /**
     * Maintained by subclasses; upgradeComplete tells a subclass whether a disconnect should be
     * reported as a failure.
     */
    protected boolean upgrading;
    protected boolean upgradeComplete;
    /**
     * Shared map from OTADownloadManager, keyed by project, holding entities known to the
     * downloader.
     */
    private final HashMap<String, OtaEntity> otaEntityCache;

    private final String checkUrl;
    /**
     * Holds the last check that reported an update; start does nothing while it is null.
     */
    private OtaEntity latestOtaEntity;
    /**
     * Filled by check and handed to callbacks. It is reused across checks, so fields from an
     * earlier check remain until they are overwritten.
     */
    OtaNotifyEntity notifyEntity = new OtaNotifyEntity();

    public LPAVSOTAManager(@NonNull Context context) {
        this.context = context;
        this.otaEntityCache = OTADownloadManager.getInstance(this.context).getOtaEntities();
        this.checkUrl = context.getString(R.string.ota_check_url);
    }

    /**
     * Upgrades only from a cached entity that is at least as new as latestOtaEntity and fully
     * downloaded. Otherwise it starts a download, and a later call to start is needed to upgrade.
     */
    public void start() {
        if (latestOtaEntity == null) return;
        OtaEntity otaEntity = otaEntityCache.get(latestOtaEntity.getProject());
        if (otaEntity != null) {
            // Both the main and sub versions must be at least the latest: a cached sub version of
            // 3 against a latest of 4 gives -1, which forces a fresh download.
            int mainCompare = compareVersion(otaEntity.getRemoteMainVersion(), latestOtaEntity.getRemoteMainVersion());
            int subCompare = compareVersion(otaEntity.getRemoteSubVersion(), latestOtaEntity.getRemoteSubVersion());
            if (mainCompare >= 0 && subCompare >= 0) {
                if (otaEntity.isDownloadSuccess()) {
                    Log.i("ACTION_OTA_TAG", " LPAVSOTAManager : 开始升级...");
                    // Every firmware URL ending in .ota or .bin is mapped to its local path and
                    // passed to onOtaCanUpgrade.
                    for (String firmware : otaEntity.getFirmwareUrl()) {
                        if (firmware.toLowerCase().endsWith(".ota") || firmware.toLowerCase().endsWith(".bin")) {
                            setFirmwarePath(OTADownloadManager.getInstance(context).getFirmwarePath(otaEntity.getProject(), firmware));
                            onOtaCanUpgrade();
                        }
                    }
                } else {
                    List<OtaEntity> otaEntities = new ArrayList<>();
                    otaEntities.add(otaEntity);
                    OTADownloadManager.getInstance(context).startDownload(otaEntities);
                }

            } else {
                // An older cache entry is replaced by the latest entity, its project files are
                // cleared and the download restarts. A missing entry takes the same path below.
                OTADownloadManager.getInstance(context).updateOtaEntity(latestOtaEntity);
                OTADownloadManager.getInstance(context).clearProject(latestOtaEntity.getProject());
                List<OtaEntity> otaEntities = new ArrayList<>();
                otaEntities.add(latestOtaEntity);
                OTADownloadManager.getInstance(context).startDownload(otaEntities);
            }
        } else {
            OTADownloadManager.getInstance(context).updateOtaEntity(latestOtaEntity);
            OTADownloadManager.getInstance(context).clearProject(latestOtaEntity.getProject());
            List<OtaEntity> otaEntities = new ArrayList<>();
            otaEntities.add(latestOtaEntity);
            OTADownloadManager.getInstance(context).startDownload(otaEntities);
        }
    }

    /** Compares dotted versions part by part as numbers ("2.10" > "2.9"); other characters are ignored. */
    public static int compareVersion(String v1, String v2) {
        // Missing or empty parts count as 0, so "1.0" equals "1" and an empty string equals "0". A
        // part too long for a long makes parseLong throw.
        String[] a = v1.replaceAll("[^0-9.]", "").split("\\.");
        String[] b = v2.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    /**
     * Upgrades from the given path without the check or the download steps.
     */
    public void startOTA(String path){
        setFirmwarePath(path);
        onOtaCanUpgrade();
    }

    public abstract void stop();

    public boolean isUpgrading() {
        return upgrading;
    }

    public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback) {
        this.callback = callback;
    }

    public LPAVSOTAManagerCallback getLPAVSOTAManagerCallback() {
        return callback;
    }

    public void setFirmwarePath(String path) {
        this.firmwarePath = path;
    }

    /**
     * Subclasses call this first so each run starts with upgradeComplete false.
     */
    public void onOtaCanUpgrade() {
        upgradeComplete = false;
        System.out.println(notifyEntity.toString());
    }

    public void deviceinfoReceived(DeviceInformation information) {
        this.deviceInfo = information;
        Log.i("ACTION_OTA_TAG", "deviceinfoReceived : isqa = " + context.getString(R.string.ota_qa) + " switchDebug" + LPAVSManager.getInstance(context).isSwitchDebug());
        // The check result goes to an OtaNotifyCallback bound to this manager, which forwards an
        // available update to the manager's callback.
        OtaNotifyCallback notifyCallback = new OtaNotifyCallback();
        notifyCallback.manager = this;
        check(notifyCallback);
    }

    public void retry() {
        LPAVSBTManager btManager = LPAVSManager.getInstance(context).getBtManager();
        if (btManager != null) {
            // Asks the Bluetooth manager to reconnect; nothing happens when it is null.
            btManager.reConnect();
        }
    }

    public void check(@NonNull final CheckOTACallback callback) {
        // Network work runs on a pooled thread, so the CheckOTACallback methods are called off the
        // caller's thread.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                if (deviceInfo == null) {
                    if (callback != null) {
                        callback.onError(null);
                    }
                    return;
                }
                Log.i("ACTION_OTA_TAG", " LPAVSOTAManager : 开始检查固件更新...");
                // The device name stands in for an empty project. If both are empty, the result is
                // onError(null), and the project is lowercased before use.
                String project = deviceInfo.getProject();
                if (TextUtils.isEmpty(project)) {
                    project = deviceInfo.getDeviceName();
                    if (TextUtils.isEmpty(project)) {
                        Log.i("AVS_TAG", " LPAVSOTAManager : project为空...");
                        if (callback != null) callback.onError(null);
                        return;
                    }
                }
                project = project.toLowerCase();
                Log.i("AVS_TAG", " LPAVSOTAManager : project === " + project);
                // Lowercasing comes first so every 'v' is removed: "V1.2" is sent as "1.2".
                String mainversion = deviceInfo.getMainVersion().toLowerCase().replace("v", "");
                String subversion = deviceInfo.getSubVersion().toLowerCase().replace("v", "");
                // The subclass type chooses the notify type and whether a reboot is expected after
                // the upgrade.
                if (LPAVSOTAManager.this instanceof BESOtaManager) {
                    notifyEntity.setType("bes");
                    notifyEntity.setReboot(false);
                } else if (LPAVSOTAManager.this instanceof ActionOtaManager) {
                    notifyEntity.setType("actions");
                    notifyEntity.setReboot(true);
                }
                notifyEntity.setMainVersion(mainversion);
                notifyEntity.setSubVersion(subversion);

                Log.i("AVS_TAG", " LPAVSOTAManager : mainversion === " + mainversion + "   subversion === " + subversion);
                String url = checkUrl + "?project=" + project + "&mainversion=" + mainversion + "&subversion=" + subversion + "&qa=" + context.getString(R.string.ota_qa);
                System.out.println(url);
                // The request is signed by AwsInterceptor for the execute-api service in
                // us-east-1, using credentials read from string resources.
                AWSCredentialsProvider credentialsProvider = new AWSCredentialsProvider() {
                    @Override
                    public AWSCredentials getCredentials() {
                        return new BasicAWSCredentials(context.getString(R.string.access_key), context.getString(R.string.secret_key));
                    }

                    @Override
                    public void refresh() {
                    }
                };
                AwsInterceptor interceptor = new AwsInterceptor(credentialsProvider, "execute-api", "us-east-1");
                OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
                Request request = new Request.Builder().url(url).build();
                try {
                    Response response = client.newCall(request).execute();
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        if (response.isSuccessful()) {
                            String resultStr = responseBody.string();
                            Log.i("AVS_TAG", " LPAVSOTAManager : response === " + resultStr);
                            responseBody.close();
                            OtaEntity otaEntity = GsonCore.fromJson(resultStr, OtaEntity.class);
                            // Status 0 marks a usable answer. Any other status or a null parse
                            // result gives onError(null).
                            if (otaEntity != null && otaEntity.getStatus() == 0) {
                                if (otaEntity.isHasUpdate()) {

                                    notifyEntity.setNewMainVersion(otaEntity.getRemoteMainVersion());
                                    notifyEntity.setNewSubVersion(otaEntity.getRemoteSubVersion());
                                    notifyEntity.setReleaseDate(otaEntity.getReleaseDate());
                                    notifyEntity.setReleaseNote(otaEntity.getReleaseNote());

                                    String[] firmwareUrl = otaEntity.getFirmwareUrl();
                                    // When several URLs end in .ota or .bin, the last one is the
                                    // one reported.
                                    for (String firmware : firmwareUrl) {
                                        if (firmware.toLowerCase().endsWith(".ota") || firmware.toLowerCase().endsWith(".bin")) {
                                            notifyEntity.setFirmwareUrl(firmware);
                                        }
                                    }

                                    // Stored only when an update exists, which is what start acts
                                    // on. A no-update answer keeps the previous value and reports
                                    // onSuccess(null).
                                    latestOtaEntity = otaEntity;
                                    if (callback != null)
                                        callback.onSuccess(notifyEntity);
                                } else {
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }

                                }
                            } else if (callback != null) {
                                callback.onError(null);
                            }
                        } else {
                            // A response without a 2xx code is closed and reported as
                            // onError(null). IOException from the call is passed to onError.
                            responseBody.close();
                            if (callback != null) {
                                callback.onError(null);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * Stage codes passed to lpavsOTAUpgrading.
     */
    public class LPAVSUpgradingProgressState {
        public static final int LP_AVS_UPGRADING_PROGRESS_DOWNING = 0;
        public static final int LP_AVS_UPGRADING_PROGRESS_UPGRADING = 1;
        public static final int LP_AVS_UPGRADING_PROGRESS_REBOOTING = 2;

    }

    /**
     * Error codes passed to lpavsOTAUpgradeFailedError.
     */
    public class LPAVSUpgradingErrorState {
        public static final int LP_AVS_UPGRADING_ERROR_CONNECT_BLE_TIMEOUT = 0;
        public static final int LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT = 1;
        public static final int LP_AVS_UPGRADING_ERROR_UPGRADE = 2;
        public static final int LP_AVS_UPGRADING_ERROR_REBOOT_TIMEOUT = 3;
        public static final int LP_AVS_UPGRADING_ERROR_BLE_DISCONNECTED = 4;
    }
}
