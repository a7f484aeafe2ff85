/*
 * Stores the new endpoint string as sent beside the token; nothing here checks that it is a valid
 * url.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * System.SetEndpoint: the AVS endpoint to use from now on.
 */
public class AvsSetEndpointItem extends AvsItem {
    private String endpoint;

    public AvsSetEndpointItem(String token, String endpoint) {
        super(token);
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
