/*
 * Carries the destination as one display string beside the token. It is stored as sent, and no
 * parts of the address are split out.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.navigation;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * Navigation.SetDestination.
 */
public class AvsSetDestination extends AvsItem {
    private String singleLineDisplayAddress;

    public AvsSetDestination(String token, String singleLineDisplayAddress) {
        super(token);
        this.singleLineDisplayAddress = singleLineDisplayAddress;
    }

    public String getSingleLineDisplayAddress() {
        return singleLineDisplayAddress;
    }
}
