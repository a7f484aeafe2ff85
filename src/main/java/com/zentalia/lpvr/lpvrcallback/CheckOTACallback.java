/*
 * onSuccess also covers the case where no update exists, so implementations test the entity for
 * null before reading it.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

public interface CheckOTACallback {
    /**
     * @param entity null when there is no update
     */
    void onSuccess(OtaNotifyEntity entity);

    /**
     * @param e may be null
     */
    void onError(Exception e);
}
