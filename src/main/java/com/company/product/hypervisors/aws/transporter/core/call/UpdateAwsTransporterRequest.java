/*
 * Request carrying the AWS-specific settings that can be changed on an existing transporter, on
 * top of the fields of UpdateTransporterRequest. Setters return this for chaining, and unlike the
 * add request it has no instance ID or key material.
 */
package com.company.product.hypervisors.aws.transporter.core.call;

import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;

public class UpdateAwsTransporterRequest
    extends UpdateTransporterRequest {

    /**
     * Each field stays null unless its setter is called, so sshPort in particular must not be
     * unboxed without a null check.
     */
    private AwsDeploymentInfo.OPERATION_MODE operationMode;
    private String inboundFilter;
    private String instanceType;
    private String username;
    private Integer sshPort;

    public UpdateAwsTransporterRequest setOperationMode( AwsDeploymentInfo.OPERATION_MODE operationMode ) {

        this.operationMode = operationMode;

        return this;
    }

    public UpdateAwsTransporterRequest setInboundFilter( String inboundFilter ) {

        this.inboundFilter = inboundFilter;

        return this;
    }

    public UpdateAwsTransporterRequest setInstanceType( String instanceType ) {

        this.instanceType = instanceType;

        return this;
    }

    /**
     * Named username here but userName on AddAwsTransporterRequest.
     */
    public UpdateAwsTransporterRequest setUsername( String username ) {

        this.username = username;

        return this;
    }

    public UpdateAwsTransporterRequest setSshPort( Integer sshPort ) {

        this.sshPort = sshPort;

        return this;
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

    public String getUsername() {

        return username;
    }

    public Integer getSshPort() {

        return sshPort;
    }
}
