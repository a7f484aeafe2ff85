/*
 * Carries only the token of the alert to delete, and nothing else.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Alerts.DeleteAlert.
 */
public class AvsDeleteAlertItem extends AvsItem {
    public AvsDeleteAlertItem(String token) {
        super(token);
    }
}
