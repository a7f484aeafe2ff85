/*
 * onSuccess takes no arguments, while onFailure carries the exception that stopped the send.
 */
package com.zentalia.lpvr.lpvrcallback;

/**
 * Outcome of one event sent to AVS.
 */
public interface AvsSendEventCallback {
    void onSuccess();

    void onFailure(Exception e);
}
