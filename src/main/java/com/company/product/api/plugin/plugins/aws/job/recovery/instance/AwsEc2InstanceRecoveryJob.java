/*
 * Bean with chained setters for one recovery run. The account fixes credentials and region, and
 * the source image and savepoint identifier pick what to restore. The remaining target fields
 * shape the new instance.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Recovers an EC2 instance from a replica image's recovery point into the account's region.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2InstanceRecoveryJob implements StatefulJob {

    private String uuid;
    private String name;
    private AwsAccountInfo account;
    private Ec2AmiInfo sourceAmi;
    private String savepointIdentifier;
    private String targetName;
    private String instanceType;
    private String keyPairName;
    /**
     * Each entry places one network interface of the new instance.
     */
    private List<NicInfo> nics;
    private byte[] customState;
}
