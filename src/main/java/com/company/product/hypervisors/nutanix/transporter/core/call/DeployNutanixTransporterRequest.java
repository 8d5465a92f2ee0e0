/*
 * Collects the settings for deploying a new Nutanix transporter: the target cluster, storage
 * container and network, the IP and DNS configuration modes, and the address, subnet mask, gateway
 * and DNS server strings. Each setter stores one value and returns this, so callers build the
 * request in a single chain. Each getter returns its stored value unchanged, which is null if the
 * matching setter was never called. Nothing in this class checks that the static address fields
 * agree with the chosen modes.
 */
package com.company.product.hypervisors.nutanix.transporter.core.call;

import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

public class DeployNutanixTransporterRequest extends AddTransporterRequest {
  /**
   * The three identifiers pick where the VM is placed: the cluster, the storage container that
   * holds its disks, and the network it joins.
   */
  private Long clusterId;
  private Long storageContainerId;
  private Long networkId;

  /**
   * The mode is an enum from the deployment info model. The address fields below are plain strings
   * and are not parsed or validated here.
   */
  private NutanixDeploymentInfo.IP_CONFIGURATION_MODE ipConfigurationMode;
  private String ipAddress;
  private String subnetMask;
  private String defaultGateway;
  /**
   * The DNS mode is held separately from the IP mode, so the two can be set independently of each
   * other.
   */
  private NutanixDeploymentInfo.DNS_CONFIGURATION_MODE dnsConfigurationMode;
  private String primaryDns;
  private String secondaryDns;

  /**
   * The no-argument constructor leaves every field null until the chained setters fill them.
   */
  public DeployNutanixTransporterRequest() {
  }

  public DeployNutanixTransporterRequest setClusterId(Long clusterId) {
    this.clusterId = clusterId;
    return this;
  }

  public DeployNutanixTransporterRequest setStorageContainerId(Long storageContainerId) {
    this.storageContainerId = storageContainerId;
    return this;
  }

  public DeployNutanixTransporterRequest setNetworkId(Long networkId) {
    this.networkId = networkId;
    return this;
  }

  public DeployNutanixTransporterRequest setIpConfigurationMode(NutanixDeploymentInfo.IP_CONFIGURATION_MODE ipConfigurationMode) {
    this.ipConfigurationMode = ipConfigurationMode;
    return this;
  }

  public DeployNutanixTransporterRequest setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
    return this;
  }

  public DeployNutanixTransporterRequest setSubnetMask(String subnetMask) {
    this.subnetMask = subnetMask;
    return this;
  }

  public DeployNutanixTransporterRequest setDefaultGateway(String defaultGateway) {
    this.defaultGateway = defaultGateway;
    return this;
  }

  public DeployNutanixTransporterRequest setDnsConfigurationMode(NutanixDeploymentInfo.DNS_CONFIGURATION_MODE dnsConfigurationMode) {
    this.dnsConfigurationMode = dnsConfigurationMode;
    return this;
  }

  public DeployNutanixTransporterRequest setPrimaryDns(String primaryDns) {
    this.primaryDns = primaryDns;
    return this;
  }

  public DeployNutanixTransporterRequest setSecondaryDns(String secondaryDns) {
    this.secondaryDns = secondaryDns;
    return this;
  }

  public Long getClusterId() {
    return clusterId;
  }

  public Long getStorageContainerId() {
    return storageContainerId;
  }

  public Long getNetworkId() {
    return networkId;
  }

  public NutanixDeploymentInfo.IP_CONFIGURATION_MODE getIpConfigurationMode() {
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

  public NutanixDeploymentInfo.DNS_CONFIGURATION_MODE getDnsConfigurationMode() {
    return dnsConfigurationMode;
  }

  public String getPrimaryDns() {
    return primaryDns;
  }

  public String getSecondaryDns() {
    return secondaryDns;
  }

}
