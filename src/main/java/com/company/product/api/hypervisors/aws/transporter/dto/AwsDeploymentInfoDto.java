/*
 * Describes a transporter's AWS deployment for the transporter views. Account, region, VPC, subnet
 * and availability zone each come as a Long id paired with a display name, followed by the EC2
 * instance, security group, repository assignment and instance settings. The nested enum says
 * whether the instance is kept running, and the last two fields give the SSH access.
 */
package com.company.product.api.hypervisors.aws.transporter.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Where and how a transporter is deployed in AWS: account, region, network placement, instance
 * settings and the SSH access to it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsDeploymentInfoDto {

    /**
     * RUNNING_WHILE_REQUIRED runs the instance only while jobs need it.
     */
    public enum OPERATION_MODE {
        /**
         * ALWAYS_RUNNING keeps the instance up even while no job needs it.
         */
        RUNNING_WHILE_REQUIRED, ALWAYS_RUNNING
    }

    private Long awsAccountId;
    private String accountName;
    private Long regionId;
    private String regionName;
    private Long vpcId;
    private String vpcName;
    private Long subnetId;
    private String subnetName;
    private Long availabilityZoneId;
    private String availabilityZoneName;
    private Long ec2InstanceId;
    private String virtualizationType;
    private Boolean hasMultipleVolumes;
    private String securityGroupName;
    /**
     * Long id of the Amazon EBS repository assigned to this transporter.
     */
    private Long assignedAmazonEbsRepositoryId;
    private String inboundFilter;
    private String instanceType;
    private OPERATION_MODE operationMode;
    private Boolean wasInfoDownloaded;
    private Boolean autoConfigureVpc;
    private Boolean isWindowsPlatform;
    private Boolean support64BitAmazonEbsRepository;
    /**
     * The SSH port and user are held here, but no password or key field is part of this DTO.
     */
    private Integer sshPort;
    private String userName;
}
