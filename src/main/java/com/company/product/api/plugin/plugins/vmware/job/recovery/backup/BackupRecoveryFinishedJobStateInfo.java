/*
 * Combines the finished-job report with data transfer details and adds a single getter for the
 * recovered VM.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Last report of a recovery from backup: the recovered VM's identifier (its managed object id).
 */
public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getRecoveredVmIdentifier();
}
