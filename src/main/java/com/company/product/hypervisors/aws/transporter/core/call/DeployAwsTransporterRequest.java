/*
 * Request describing where and how a new AWS transporter is deployed: placement IDs, VPC and
 * platform flags, and instance settings. It extends AddTransporterRequest, so it also carries
 * every field of a plain add request, and its setters return this for chaining.
 */
package com.company.product.hypervisors.aws.transporter.core.call;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class DeployAwsTransporterRequest
    extends AddTransporterRequest {

    /**
     * Placement is given as Long IDs, and each one stays null until its setter is called.
     */
    private Long regionId;
    private Long subnetId;
    private Long availabilityZoneId;
    /**
     * The two flags are Boolean objects that start as null, so a test such as if (
     * request.getAutoConfigureVpc() ) throws NullPointerException when the setter was never
     * called.
     */
    private Boolean autoConfigureVpc;
    private Boolean isWindowsPlatform;
    private AwsDeploymentInfo.OPERATION_MODE operationMode;
    private String inboundFilter;
    private String instanceType;

    public DeployAwsTransporterRequest setRegionId( Long regionId ) {

        this.regionId = regionId;

        return this;
    }

    public DeployAwsTransporterRequest setSubnetId( Long subnetId ) {

        this.subnetId = subnetId;

        return this;
    }

    public DeployAwsTransporterRequest setAvailabilityZoneId( Long availabilityZoneId ) {

        this.availabilityZoneId = availabilityZoneId;

        return this;
    }

    public DeployAwsTransporterRequest setAutoConfigureVpc( Boolean autoConfigureVpc ) {

        this.autoConfigureVpc = autoConfigureVpc;

        return this;
    }

    public DeployAwsTransporterRequest setIsWindowsPlatform( Boolean isWindowsPlatform ) {

        this.isWindowsPlatform = isWindowsPlatform;

        return this;
    }

    /**
     * Operation mode, inbound filter and instance type mirror the same fields on the add and
     * update requests and use the same AwsDeploymentInfo enum.
     */
    public DeployAwsTransporterRequest setOperationMode( AwsDeploymentInfo.OPERATION_MODE operationMode ) {

        this.operationMode = operationMode;

        return this;
    }

    public DeployAwsTransporterRequest setInboundFilter( String inboundFilter ) {

        this.inboundFilter = inboundFilter;

        return this;
    }

    public DeployAwsTransporterRequest setInstanceType( String instanceType ) {

        this.instanceType = instanceType;

        return this;
    }

    public Long getRegionId() {

        return regionId;
    }

    public Long getSubnetId() {

        return subnetId;
    }

    public Long getAvailabilityZoneId() {

        return availabilityZoneId;
    }

    public Boolean getAutoConfigureVpc() {

        return autoConfigureVpc;
    }

    public Boolean getIsWindowsPlatform() {

        return isWindowsPlatform;
    }

    public AwsDeploymentInfo.OPERATION_MODE getOperationMode() {

        return operationMode;
    }

    public String getInboundFilter() {

        return inboundFilter;
    }

    public String getInstanceType() {

        return instanceType;
    }
}
