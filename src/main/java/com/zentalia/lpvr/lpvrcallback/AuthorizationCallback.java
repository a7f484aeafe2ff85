/*
 * Reports how an authorization attempt ended: success, failure with its exception, or
 * cancellation.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AuthorizationCallback {
    void onSuccess();

    void onError(Exception e);

    void onCancel();
}
