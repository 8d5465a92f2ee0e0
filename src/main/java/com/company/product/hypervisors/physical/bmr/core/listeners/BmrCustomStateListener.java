/*
 * Stores on the given RecoveryInfo each custom state the plugin reports for the recovery, with the
 * latest report replacing the one before.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.logging.Alerter;

/**
 * Keeps the state the plugin reports on the recovery session, so that a retry of the recovery continues from it.
 */
public class BmrCustomStateListener implements JobCustomStateListener {

    /**
     * The only state held; every report writes to this same RecoveryInfo.
     */
    private final RecoveryInfo recoveryInfo;

    public BmrCustomStateListener(Alerter alerter, RunAsService runAsService, RecoveryInfo recoveryInfo, AccountInfo accountInfo) {
        this.recoveryInfo = recoveryInfo;
    }

    @Override
    public boolean report(byte[] customState) {
        recoveryInfo.setCustomState(customState);
        // Always true, so every reported state is accepted.
        return true;
    }
}
