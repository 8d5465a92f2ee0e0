/*
 * Carries the inputs for removing a deployment's AWS artifacts, namely a region, an instance, a
 * key pair and a security group given by both name and id, plus the discovery item in di. It
 * inherits its async handling from AsyncSupportedRequest. Every setter returns this, so a request
 * is normally built in one chained expression. Nothing is checked here: any field left unset stays
 * null, and the consumer must decide which fields it needs.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy.call;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class RemoveAwsDeploymentInfoRequest extends AsyncSupportedRequest {
    /**
     * Holds an AwsDiscoveryItem; it is stored as given, with no link to the id fields below.
     */
    private AwsDiscoveryItem di;
    private String regionId;
    private String instanceId;
    private String keyPairName;
    /**
     * Name and id are held separately and are not kept consistent with each other, so a caller may
     * set either or both.
     */
    private String securityGroupName;
    private String securityGroupId;
    
    
    public AwsDiscoveryItem getDi() {
        return di;
    }
    
    public RemoveAwsDeploymentInfoRequest setDi(AwsDiscoveryItem di) {
        this.di = di;
        return this;
    }
    
    public String getRegionId() {
        return regionId;
    }
    
    public RemoveAwsDeploymentInfoRequest setRegionId(String regionId) {
        this.regionId = regionId;
        return this;
    }
    
    public String getInstanceId() {
        return instanceId;
    }
    
    public RemoveAwsDeploymentInfoRequest setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }
    
    public String getKeyPairName() {
        return keyPairName;
    }
    
    public RemoveAwsDeploymentInfoRequest setKeyPairName(String keyPairName) {
        this.keyPairName = keyPairName;
        return this;
    }
    
    public String getSecurityGroupName() {
        return securityGroupName;
    }
    
    public RemoveAwsDeploymentInfoRequest setSecurityGroupName(String securityGroupName) {
        this.securityGroupName = securityGroupName;
        return this;
    }
    
    public String getSecurityGroupId() {
        return securityGroupId;
    }
    
    public RemoveAwsDeploymentInfoRequest setSecurityGroupId(String securityGroupId) {
        this.securityGroupId = securityGroupId;
        return this;
    }
}
