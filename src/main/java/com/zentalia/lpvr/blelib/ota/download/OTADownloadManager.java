/*
 * Keeps firmware release entries keyed by project, loading them from a private preferences file as
 * one JSON map when the singleton is built and rewriting the whole map after each change.
 * startDownload works on the OTA download thread: each entity's files go in order into
 * files/ota/<project>/, then the entity is flagged successful and saved. The first failed entity
 * ends the run with a download error on the OTA manager's callback. Only if all succeed is that
 * manager's start() posted to the main looper. Progress over all files of an entity reaches the
 * same callback.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Keeps the firmware releases per project (persisted in preferences) and downloads their files
 * under the app's files dir. When a download completes the upgrade goes on through the current
 * OTA manager's start().
 */
public class OTADownloadManager {
    private static final String PREFERENCE_NAME = "ota_download";
    private static final String KEY_ENTITIES = "ota_entities";
    private static OTADownloadManager instance;
    private final Context context;
    /**
     * One entry per project, so saving an entity for a known project replaces the old one. Writes
     * happen under synchronized(otaEntities).
     */
    private final HashMap<String, OtaEntity> otaEntities = new HashMap<>();
    private final OkHttpClient client = new OkHttpClient();

    private OTADownloadManager(Context context) {
        this.context = context.getApplicationContext();
        String json = preferences().getString(KEY_ENTITIES, null);
        if (json != null) {
            HashMap<String, OtaEntity> saved = GsonCore.fromModelJson(json, new TypeToken<HashMap<String, OtaEntity>>() {
            });
            // A null parse result is skipped, leaving the map empty.
            if (saved != null) {
                otaEntities.putAll(saved);
            }
        }
    }

    public static synchronized OTADownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new OTADownloadManager(context);
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy, so changes made through it are not persisted until the
     * next save().
     */
    public HashMap<String, OtaEntity> getOtaEntities() {
        return otaEntities;
    }

    public void updateOtaEntity(OtaEntity entity) {
        synchronized (otaEntities) {
            otaEntities.put(entity.getProject(), entity);
            save();
        }
    }

    public void clearProject(String project) {
        // listFiles gives null when the folder is missing, so nothing is deleted then. The success
        // flag is still cleared and the map saved.
        File[] files = projectDir(project).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        synchronized (otaEntities) {
            OtaEntity entity = otaEntities.get(project);
            if (entity != null) {
                entity.setDownloadSuccess(false);
            }
            save();
        }
    }

    public String getFirmwarePath(String project, String firmwareUrl) {
        // Drops any query string and keeps what follows the last slash. For example, project A and
        // .../fw/app.bin?v=2 give <filesDir>/ota/A/app.bin. Two URLs with the same file name share
        // one path.
        String name = firmwareUrl;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        return new File(projectDir(project), name).getAbsolutePath();
    }

    public void startDownload(final List<OtaEntity> entities) {
        ThreadPoolUtil.getInstance().getOtaDownloadThread().execute(new Runnable() {
            @Override
            public void run() {
                for (OtaEntity entity : entities) {
                    // The first failure ends the run: later entities are not tried and start() is
                    // not posted.
                    if (!download(entity)) {
                        LPAVSOTAManagerCallback callback = getCallback();
                        if (callback != null) {
                            callback.lpavsOTAUpgradeFailedError(LPAVSOTAManager.LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT);
                        }
                        return;
                    }
                    // An entity is flagged only after all its files arrived, so a partial download
                    // stays unflagged.
                    synchronized (otaEntities) {
                        entity.setDownloadSuccess(true);
                        otaEntities.put(entity.getProject(), entity);
                        save();
                    }
                }
                // If there is no OTA manager when this runs, start() is skipped without notice.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LPAVSOTAManager manager = getOtaManager();
                        if (manager != null) {
                            manager.start();
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads every firmware file of the entity, reporting progress over all of them.
     */
    private boolean download(OtaEntity entity) {
        String[] urls = entity.getFirmwareUrl();
        if (urls == null || urls.length == 0) return false;
        // mkdirs also creates the parent ota folder on first use.
        projectDir(entity.getProject()).mkdirs();
        // Starting at -1 makes the first chunk always reported.
        float lastReported = -1;
        for (int index = 0; index < urls.length; index++) {
            File target = new File(getFirmwarePath(entity.getProject(), urls[index]));
            Log.i("ACTION_OTA_TAG", "OTADownloadManager : download " + urls[index]);
            try (Response response = client.newCall(new Request.Builder().url(urls[index]).build()).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Log.e("ACTION_OTA_TAG", "OTADownloadManager : download failed " + response.code());
                    return false;
                }
                long total = body.contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Progress spans all files of the entity. With 4 URLs, half of the file at
                        // index 1 gives (1 + 0.5) / 4 = 0.375. With an unknown length
                        // (contentLength -1), a file adds nothing until the next one starts.
                        float progress = (index + (total > 0 ? (float) done / total : 0f)) / urls.length;
                        // Only steps of at least 0.01 are reported, so 8 KB reads do not flood the
                        // callback.
                        if (progress - lastReported >= 0.01f) {
                            lastReported = progress;
                            reportProgress(progress);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e("ACTION_OTA_TAG", "OTADownloadManager : download failed " + e.getMessage());
                // Only the file being written is removed; files finished before it stay.
                target.delete();
                return false;
            }
        }
        // Makes the callback always end at 1.0. For example, two files of unknown length stop at
        // 0.5 inside the loop.
        if (lastReported < 1f) {
            reportProgress(1f);
        }
        return true;
    }

    private void reportProgress(float progress) {
        LPAVSOTAManagerCallback callback = getCallback();
        if (callback != null) {
            callback.lpavsOTAUpgrading(LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING, progress);
        }
    }

    private LPAVSOTAManager getOtaManager() {
        LPAVSBTManager btManager = LPAVSManager.getInstance(context).getBtManager();
        // Null when there is no BT manager, so every caller handles a missing OTA manager.
        return btManager == null ? null : btManager.getLpavsotaManager();
    }

    private LPAVSOTAManagerCallback getCallback() {
        LPAVSOTAManager manager = getOtaManager();
        return manager == null ? null : manager.getLPAVSOTAManagerCallback();
    }

    private File projectDir(String project) {
        return new File(new File(context.getFilesDir(), "ota"), String.valueOf(project));
    }

    private void save() {
        // The whole map is rewritten as one JSON string each time, and apply() stores it
        // asynchronously.
        preferences().edit().putString(KEY_ENTITIES, GsonCore.toJson(otaEntities)).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
