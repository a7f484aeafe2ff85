/*
 * Receives the course of a firmware update: repeated progress reports, then either success or a
 * failure with an int error state. A separate notice carries the details of an update that is
 * available.
 */
package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

/**
 * Progress of a firmware update. The states are LPAVSOTAManager.LPAVSUpgradingProgressState and
 * LPAVSUpgradingErrorState.
 */
public interface LPAVSOTAManagerCallback {
    /**
     * @param progressState download, upgrade or reboot
     * @param progress      0 to 1 within that state
     */
    void lpavsOTAUpgrading(int progressState, float progress);

    void lpavsOTAUpgradeSuccess();

    void lpavsOTAUpgradeFailedError(int errorState);

    void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity entity);
}
