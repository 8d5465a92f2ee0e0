/*
 * Adds the new instance's id to the common finished-state and data-transfer reports, so callers
 * can find the instance a backup recovery created.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Last report of an EC2 instance recovery from backup: the recovered instance's id.
 */
public interface AwsEc2BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getRecoveredInstanceId();
}
