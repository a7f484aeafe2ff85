/*
 * Single-method callback that delivers a device's information once the transport answers.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.DeviceInformation;

public interface DeviceInfoCallback {
    /**
     * @param information null when the transport gives none
     */
    void onDeviceInfoReceived(DeviceInformation information);
}
