/*
 * Adds the alert type and due time to the token. Both strings are stored as sent, without checks,
 * and parsing the time is left to whoever schedules the alert.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Alerts.SetAlert: an ALARM, TIMER or REMINDER due at scheduledTime (ISO 8601, as sent).
 */
public class AvsSetAlertItem extends AvsItem {
    private String type;
    private String scheduledTime;

    public AvsSetAlertItem(String token, String type, String scheduledTime) {
        super(token);
        this.type = type;
        this.scheduledTime = scheduledTime;
    }

    public String getType() {
        return type;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }
}
