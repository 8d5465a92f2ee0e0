/*
 * Carries the inputs for deploying a VMware transporter on top of AddTransporterRequest. These are
 * placement ids for cluster, ESX host, datastore and network, plus guest network settings: an IP
 * configuration mode with address, mask and gateway, and a DNS configuration mode with two
 * servers. Setters return this so calls can be chained. No field is checked or defaulted here, so
 * any combination, such as a mode with empty addresses, reaches the reader unchanged.
 */
package com.company.product.hypervisors.vmware.transporter.core.call;

import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class DeployVmwareTransporterRequest extends AddTransporterRequest {

	/**
	 * All ids are boxed Longs, so unset means null rather than zero.
	 */
	private Long clusterId;
	private Long esxHostId;
	private Long datastoreId;
	private Long networkId;
	/**
	 * Enum nested in VmwareDeploymentInfo. The address, mask and gateway below are stored beside
	 * it with no check that they agree with the chosen mode.
	 */
	private VmwareDeploymentInfo.IP_CONFIGURATION_MODE ipConfigurationMode;
	/**
	 * Plain strings: no address parsing or format check happens in this class.
	 */
	private String ipAddress;
	private String subnetMask;
	private String defaultGateway;
	/**
	 * Also nested in VmwareDeploymentInfo. The two DNS server strings are kept independently of
	 * it, with nothing that makes one depend on the other.
	 */
	private VmwareDeploymentInfo.DNS_CONFIGURATION_MODE dnsConfigurationMode;
	private String primaryDns;
	private String secondaryDns;

	public DeployVmwareTransporterRequest setClusterId(Long clusterId) {
		this.clusterId = clusterId;
		return this;
	}

	public DeployVmwareTransporterRequest setEsxHostId(Long esxHostId) {
		this.esxHostId = esxHostId;
		return this;
	}

	public DeployVmwareTransporterRequest setDatastoreId(Long datastoreId) {
		this.datastoreId = datastoreId;
		return this;
	}

	public DeployVmwareTransporterRequest setNetworkId(Long networkId) {
		this.networkId = networkId;
		return this;
	}

	public DeployVmwareTransporterRequest setIpConfigurationMode(VmwareDeploymentInfo.IP_CONFIGURATION_MODE ipConfigurationMode) {
		this.ipConfigurationMode = ipConfigurationMode;
		return this;
	}

	public DeployVmwareTransporterRequest setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		return this;
	}

	public DeployVmwareTransporterRequest setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
		return this;
	}

	public DeployVmwareTransporterRequest setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
		return this;
	}

	public DeployVmwareTransporterRequest setDnsConfigurationMode(VmwareDeploymentInfo.DNS_CONFIGURATION_MODE dnsConfigurationMode) {
		this.dnsConfigurationMode = dnsConfigurationMode;
		return this;
	}

	public DeployVmwareTransporterRequest setPrimaryDns(String primaryDns) {
		this.primaryDns = primaryDns;
		return this;
	}

	public DeployVmwareTransporterRequest setSecondaryDns(String secondaryDns) {
		this.secondaryDns = secondaryDns;
		return this;
	}

	public Long getClusterId() {
		return clusterId;
	}

	public Long getEsxHostId() {
		return esxHostId;
	}

	public Long getDatastoreId() {
		return datastoreId;
	}

	public Long getNetworkId() {
		return networkId;
	}

	public VmwareDeploymentInfo.IP_CONFIGURATION_MODE getIpConfigurationMode() {
		return ipConfigurationMode;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public VmwareDeploymentInfo.DNS_CONFIGURATION_MODE getDnsConfigurationMode() {
		return dnsConfigurationMode;
	}

	public String getPrimaryDns() {
		return primaryDns;
	}

	public String getSecondaryDns() {
		return secondaryDns;
	}
}
