/*
 * Bean with chained setters for one replication run. Source and target accounts are separate
 * fields, each with its own region, so the replica image can land in another account or region
 * than the source instance.
 */
package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Replicates an EC2 instance into a replica image.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2ReplicationJob implements StatefulJob {

    private String uuid;
    private String name;
    private AwsAccountInfo sourceAccount;
    private String sourceInstanceId;
    private AwsAccountInfo targetAccount;
    private String targetName;
    private Ec2AmiInfo targetAmi;
    private byte[] customState;
}
