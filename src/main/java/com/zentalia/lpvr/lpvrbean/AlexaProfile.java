/*
 * Holds a product's clientId, productId and clientSecret, set once in the constructor and read
 * only through getters; nothing here checks or changes the values.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * The Login with Amazon security profile of a product.
 */
public class AlexaProfile {
    private String clientId;
    private String productId;
    private String clientSecret;

    public AlexaProfile(String clientId, String productId, String clientSecret) {
        this.clientId = clientId;
        this.productId = productId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getProductId() {
        return productId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
