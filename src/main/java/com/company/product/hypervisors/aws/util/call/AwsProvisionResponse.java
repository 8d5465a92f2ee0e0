/*
 * Carries what a provisioning call produced: instance id, key pair name and key material, and
 * security group name and id. Setters return this for chaining, and hasItems tells whether any
 * created resource was recorded.
 */
package com.company.product.hypervisors.aws.util.call;

public class AwsProvisionResponse {
	private String instanceId;
	private String keypairName;
	private String keyMaterial;
	private String securityGroupName;
	private String securityGroupId;
	
	public String getInstanceId() {
		return instanceId;
	}

	public AwsProvisionResponse setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}

	public String getKeypairName() {
		return keypairName;
	}

	public String getKeyMaterial() {
		return keyMaterial;
	}

	public AwsProvisionResponse setKeypairName(String keypairName) {
		this.keypairName = keypairName;
		return this;
	}

	public AwsProvisionResponse setKeyMaterial(String keyMaterial) {
		this.keyMaterial = keyMaterial;
		return this;
	}

	public String getSecurityGroupName() {
		return securityGroupName;
	}

	public AwsProvisionResponse setSecurityGroupName(String securityGroupName) {
		this.securityGroupName = securityGroupName;
		return this;
	}

	public String getSecurityGroupId() {
		return securityGroupId;
	}

	public AwsProvisionResponse setSecurityGroupId(String securityGroupId) {
		this.securityGroupId = securityGroupId;
		return this;
	}

	/**
	 * Checks only instance id, key pair name and security group name; a response with only key
	 * material or only a security group id set returns false.
	 */
	public boolean hasItems() {
		return instanceId!=null || keypairName!=null || securityGroupName!=null;
	}
}
