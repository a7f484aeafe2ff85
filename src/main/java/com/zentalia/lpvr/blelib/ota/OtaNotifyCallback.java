/*
 * Forwards an update check to the manager's callback: a non-null result means an update exists and
 * is passed on as the manager's shared notifyEntity, while errors are dropped.
 */
package com.zentalia.lpvr.blelib.ota;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;

class OtaNotifyCallback implements CheckOTACallback {

    LPAVSOTAManager manager;

    @Override
    public void onSuccess(OtaNotifyEntity entity) {
        if (manager.callback!=null&&entity!=null)
            manager.callback.lpavsOTAManagerCanUpgradeNotify(manager.notifyEntity);
    }

    @Override
    public void onError(Exception e) {

    }
}
