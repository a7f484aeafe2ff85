/*
 * Always keyed "locale"; for example, new Setting("en-US") serialises as
 * {"key":"locale","value":"en-US"}.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * One entry of Settings.SettingsUpdated: the locale setting.
 */
public class Setting {
    private String key;
    private String value;

    public Setting(String locale) {
        this.key = "locale";
        this.value = locale;
    }
}
