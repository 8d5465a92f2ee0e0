/*
 * Finished-state report with the recovered instance's id added; unlike the backup variant, it
 * carries no data-transfer figures.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Last report of an EC2 instance recovery from a replica image: the recovered instance's id.
 */
public interface AwsEc2InstanceRecoveryFinishedJobStateInfo extends FinishedJobStateInfo {

    String getRecoveredInstanceId();
}
