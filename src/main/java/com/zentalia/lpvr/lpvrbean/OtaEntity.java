/*
 * Holds the firmware check answer, read through getters after deserialisation, plus one local
 * flag. firmwareUrl is an array, so one update can list several urls. downloadSuccess starts false
 * and changes only through its setter, which lets the same object record whether its files were
 * fetched.
 */
package com.zentalia.lpvr.lpvrbean;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the firmware check, also kept per project by OTADownloadManager (downloadSuccess is
 * local state, never sent by the server).
 */
public class OtaEntity {
    private int status;
    private boolean hasUpdate;
    private String project;
    private String remoteMainVersion;
    private String remoteSubVersion;
    private String releaseDate;
    private ReleaseNoteBean releaseNote;
    private String[] firmwareUrl;
    private boolean downloadSuccess;

    public int getStatus() {
        return status;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public String getProject() {
        return project;
    }

    public String getRemoteMainVersion() {
        return remoteMainVersion;
    }

    public String getRemoteSubVersion() {
        return remoteSubVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public ReleaseNoteBean getReleaseNote() {
        return releaseNote;
    }

    public String[] getFirmwareUrl() {
        return firmwareUrl;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public static class ReleaseNoteBean {
        /**
         * The JSON key contains a hyphen, which no Java field name can, so the annotation maps
         * that key onto zhHans.
         */
        @SerializedName("zh-Hans")
        private String zhHans;
        private String en;

        public String getZhHans() {
            return zhHans;
        }

        public String getEn() {
            return en;
        }
    }
}
