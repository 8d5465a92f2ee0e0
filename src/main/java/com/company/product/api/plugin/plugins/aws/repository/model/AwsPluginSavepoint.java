/*
 * Adds the instance's type and network placement to the shared savepoint. The CIDR blocks of the
 * VPC and subnet are kept beside their ids, and security groups are held as one string.
 */
package com.company.product.api.plugin.plugins.aws.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A savepoint of an EC2 instance with the instance's placement at backup time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsPluginSavepoint extends AbstractPluginSavepoint {

    private String instanceType;
    private String virtualizationType;
    private String availabilityZoneId;
    private String vpcId;
    private String vpcCidrBlock;
    private String subnetId;
    private String subnetCidrBlock;
    private String securityGroupIds;
}
