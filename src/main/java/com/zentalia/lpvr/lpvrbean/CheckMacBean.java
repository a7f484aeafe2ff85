/*
 * The answer fields have no setters or constructor, so they keep their defaults (0, false, 0)
 * unless filled by field name from JSON.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * Answer of the MAC check: status 0 is a valid answer, valid tells whether the device is genuine,
 * test 1 marks a test device.
 */
public class CheckMacBean {
    private int status;
    private boolean valid;
    private int test;

    public int getStatus() {
        return status;
    }

    public boolean isValid() {
        return valid;
    }

    public int getTest() {
        return test;
    }
}
