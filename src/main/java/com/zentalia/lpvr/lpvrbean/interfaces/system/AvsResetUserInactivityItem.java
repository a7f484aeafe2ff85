/*
 * Carries only the token; the item itself signals that the user inactivity count should restart.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * System.ResetUserInactivity.
 */
public class AvsResetUserInactivityItem extends AvsItem {
    public AvsResetUserInactivityItem(String token) {
        super(token);
    }
}
