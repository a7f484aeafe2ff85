/*
 * Reports an account check: a valid account with its token, a failure, or no login.
 */
package com.zentalia.lpvr.lpvrcallback;

public interface AvsAccountStateCallback {
    void onAccountValid(String token);

    void onFailure(Exception e);

    void onAccountNotLogin();
}
