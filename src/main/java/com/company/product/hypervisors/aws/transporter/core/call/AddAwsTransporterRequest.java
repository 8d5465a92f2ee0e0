/*
 * Request carrying the AWS-specific settings for adding a transporter, on top of the fields
 * inherited from AddTransporterRequest. Each setter stores its value and returns this, so a
 * request can be built in one chained expression, and each getter returns the stored value
 * unchanged.
 */
package com.company.product.hypervisors.aws.transporter.core.call;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class AddAwsTransporterRequest
    extends AddTransporterRequest {

    /**
     * All fields use boxed or reference types, so any value that was never set stays null and
     * readers must handle that; unboxing sshPort into an int would throw NullPointerException.
     */
    private Long ec2InstanceId;
    private AwsDeploymentInfo.OPERATION_MODE operationMode;
    private String keyMaterial;
    private String inboundFilter;
    private String instanceType;
    private Integer sshPort;
    private String userName;

    public AddAwsTransporterRequest setEc2InstanceId( Long ec2InstanceId ) {

        this.ec2InstanceId = ec2InstanceId;

        return this;
    }

    public AddAwsTransporterRequest setOperationMode( AwsDeploymentInfo.OPERATION_MODE operationMode ) {

        this.operationMode = operationMode;

        return this;
    }

    public AddAwsTransporterRequest setKeyMaterial( String keyMaterial ) {

        this.keyMaterial = keyMaterial;

        return this;
    }

    public AddAwsTransporterRequest setInboundFilter( String inboundFilter ) {

        this.inboundFilter = inboundFilter;

        return this;
    }

    public AddAwsTransporterRequest setInstanceType( String instanceType ) {

        this.instanceType = instanceType;

        return this;
    }

    public AddAwsTransporterRequest setSshPort( Integer sshPort ) {

        this.sshPort = sshPort;

        return this;
    }

    /**
     * The field and accessors here are named userName, unlike username on
     * UpdateAwsTransporterRequest, so code that maps between the two must use each name as it
     * stands.
     */
    public AddAwsTransporterRequest setUserName( String userName ) {

        this.userName = userName;

        return this;
    }

    public Long getEc2InstanceId() {

        return ec2InstanceId;
    }

    public AwsDeploymentInfo.OPERATION_MODE getOperationMode() {

        return operationMode;
    }

    public String getKeyMaterial() {

        return keyMaterial;
    }

    public String getInboundFilter() {

        return inboundFilter;
    }

    public String getInstanceType() {

        return instanceType;
    }

    public Integer getSshPort() {

        return sshPort;
    }

    public String getUserName() {

        return userName;
    }
}
