/*
 * Gathers, through setters, the versions now on the device and the new versions on offer, ready to
 * be handed to the app. releaseNote reuses OtaEntity's bean, while firmwareUrl is a single string
 * rather than OtaEntity's array. Fields left unset stay null or false.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * What the OTA check tells the app: the device's versions, the new ones, and how the upgrade runs.
 */
public class OtaNotifyEntity {
    /**
     * type and reboot describe how the upgrade runs; no values are fixed here, so the code that
     * sets them and the code that reads them must agree on the strings.
     */
    private String type;
    private boolean reboot;
    /**
     * Versions are kept as strings, so comparing them is left to the reader; nothing here orders
     * them.
     */
    private String mainVersion;
    private String subVersion;
    private String newMainVersion;
    private String newSubVersion;
    private String releaseDate;
    private OtaEntity.ReleaseNoteBean releaseNote;
    private String firmwareUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public String getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(String mainVersion) {
        this.mainVersion = mainVersion;
    }

    public String getSubVersion() {
        return subVersion;
    }

    public void setSubVersion(String subVersion) {
        this.subVersion = subVersion;
    }

    public String getNewMainVersion() {
        return newMainVersion;
    }

    public void setNewMainVersion(String newMainVersion) {
        this.newMainVersion = newMainVersion;
    }

    public String getNewSubVersion() {
        return newSubVersion;
    }

    public void setNewSubVersion(String newSubVersion) {
        this.newSubVersion = newSubVersion;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public OtaEntity.ReleaseNoteBean getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(OtaEntity.ReleaseNoteBean releaseNote) {
        this.releaseNote = releaseNote;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    /**
     * Prints every field except releaseNote. String fields are quoted, so an unset one shows as
     * 'null' inside quotes.
     */
    @Override
    public String toString() {
        return "OtaNotifyEntity{type='" + type + "', reboot=" + reboot + ", mainVersion='" + mainVersion
                + "', subVersion='" + subVersion + "', newMainVersion='" + newMainVersion
                + "', newSubVersion='" + newSubVersion + "', releaseDate='" + releaseDate
                + "', firmwareUrl='" + firmwareUrl + "'}";
    }
}
