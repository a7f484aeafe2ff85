/*
 * Failure comes as two overloads, a text message or an exception, so implementations must handle
 * both.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.ResponseEntity;

/**
 * Answer of an IoT cloud request.
 */
public interface IotCloudCallback {
    void onSuccess(ResponseEntity responseEntity);

    void onFailure(String message);

    void onFailure(Exception e);
}
