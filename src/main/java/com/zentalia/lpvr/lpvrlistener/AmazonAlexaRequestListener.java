/*
 * Three-way result of the login page: an authorization code string, a cancellation, or an
 * exception.
 */
package com.zentalia.lpvr.lpvrlistener;

/**
 * Outcome of the Login with Amazon page.
 */
public interface AmazonAlexaRequestListener {
    /**
     * @param response the authorization code
     */
    void onSuccess(String response);

    void onCancel();

    void onFailure(Exception e);
}
