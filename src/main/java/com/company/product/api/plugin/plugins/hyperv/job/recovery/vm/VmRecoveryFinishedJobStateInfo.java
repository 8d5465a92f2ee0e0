package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Last report of a VM recovery from a replica.
 */
public interface VmRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {
}
