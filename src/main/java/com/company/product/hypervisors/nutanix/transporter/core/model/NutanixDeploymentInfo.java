/*
 * JPA entity in table nutanix_RemoteNodesDeploymentInfo that holds where a new transporter VM is
 * placed (cluster, storage container, network, VM) together with its IP, DNS, login and SSH
 * settings. All four placement links are nullable and loaded eagerly. getDiscoveryItemAwareItems
 * and getDi derive a discovery item from those links in a fixed order. The two mode enums drive
 * isManualConfig and isManualIpConfig. Setters return the entity so they can be chained, and
 * nothing here checks that static modes come with addresses.
 */
package com.company.product.hypervisors.nutanix.transporter.core.model;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.utils.ObjectUtils;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * IP configuration info for a new VM object, which is going to be turned into a Transporter node
 */

@Entity
@Table(name = "nutanix_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixDeploymentInfo {

  public enum IP_CONFIGURATION_MODE {
    DHCP, STATIC
  }

  /**
   * Same ordinal storage rule as the IP mode, so the order of DHCP and STATIC must stay fixed.
   */
  public enum DNS_CONFIGURATION_MODE {
    DHCP, STATIC
  }

  /**
   * Assigned by the database identity column on insert, so it stays null on a new instance until
   * it is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  /**
   * Loaded together with the row because fetch is eager. All four such links allow null, and getDi
   * reads whichever of them comes first in the derived list.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "ClusterId", nullable = true)
  private NutanixCluster cluster;

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "StorageContainerId", nullable = true)
  private StorageContainer storageContainer;

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "NetworkId", nullable = true)
  private Network network;

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "VirtualMachineId", nullable = true)
  private VirtualMachine vm;

  @Basic
  @Column(name = "IpConfigurationMode", nullable = true)
  private IP_CONFIGURATION_MODE ipConfigurationMode;

  @Basic
  @Column(name = "IpAddress", nullable = true)
  private String ipAddress;

  @Basic
  @Column(name = "SubnetMask", nullable = true)
  private String subnetMask;

  @Basic
  @Column(name = "DefaultGateway", nullable = true)
  private String defaultGateway;

  @Basic
  @Column(name = "DnsConfigurationMode", nullable = true)
  private DNS_CONFIGURATION_MODE dnsConfigurationMode;

  @Basic
  @Column(name = "PrimaryDns", nullable = true)
  private String primaryDns;

  @Basic
  @Column(name = "SecondaryDns", nullable = true)
  private String secondaryDns;

  @Basic
  @Column(name = "Username", nullable = true)
  private String username;

  @Basic
  @Column(name = "Password", nullable = true)
  @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
  private String password;

  /**
   * An Integer column that allows null, so an unset port is null rather than 0.
   */
  @Basic
  @Column(name = "SshPort", nullable = true)
  private Integer sshPort;

  /**
   * A Boolean column that allows null, so callers must handle null separately from false before
   * unboxing.
   */
  @Basic
  @Column(name = "WasInfoDownloaded", nullable = true)
  private Boolean wasInfoDownloaded;

  public Long getId() {
    return id;
  }

  public NutanixDeploymentInfo setId(Long id) {
    this.id = id;
    return this;
  }

  public NutanixCluster getCluster() {
    return cluster;
  }

  public NutanixDeploymentInfo setCluster(NutanixCluster cluster) {
    this.cluster = cluster;
    return this;
  }

  public StorageContainer getStorageContainer() {
    return storageContainer;
  }

  public NutanixDeploymentInfo setStorageContainer(StorageContainer storageContainer) {
    this.storageContainer = storageContainer;
    return this;
  }

  public Network getNetwork() {
    return network;
  }

  public NutanixDeploymentInfo setNetwork(Network network) {
    this.network = network;
    return this;
  }

  public VirtualMachine getVm() {
    return vm;
  }

  public NutanixDeploymentInfo setVm(VirtualMachine vm) {
    this.vm = vm;
    return this;
  }

  /**
   * Takes the first entry of the list from getDiscoveryItemAwareItems, so the earliest of vm,
   * storage container, network and cluster present in that list supplies the discovery item. It
   * returns null when the list is empty.
   */
  public NutanixDiscoveryItem getDi() {
    List<DiscoveryItemAware<NutanixDiscoveryItem>> discoveryItemAwareItems = getDiscoveryItemAwareItems();
    return discoveryItemAwareItems.isEmpty() ? null : discoveryItemAwareItems.get(0).getDiscoveryItem();
  }

  /**
   * Builds the list by passing vm, storageContainer, network and cluster to ObjectUtils.getNonNull
   * in that order, and that order decides which item getDi returns.
   */
  public List<DiscoveryItemAware<NutanixDiscoveryItem>> getDiscoveryItemAwareItems() {
    return ObjectUtils.getNonNull(vm, storageContainer, network, cluster);
  }

  public IP_CONFIGURATION_MODE getIpConfigurationMode() {
    return ipConfigurationMode;
  }

  public NutanixDeploymentInfo setIpConfigurationMode(IP_CONFIGURATION_MODE ipConfigurationMode) {
    this.ipConfigurationMode = ipConfigurationMode;
    return this;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public NutanixDeploymentInfo setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
    return this;
  }

  public String getSubnetMask() {
    return subnetMask;
  }

  public NutanixDeploymentInfo setSubnetMask(String subnetMask) {
    this.subnetMask = subnetMask;
    return this;
  }

  public String getDefaultGateway() {
    return defaultGateway;
  }

  public NutanixDeploymentInfo setDefaultGateway(String defaultGateway) {
    this.defaultGateway = defaultGateway;
    return this;
  }

  public DNS_CONFIGURATION_MODE getDnsConfigurationMode() {
    return dnsConfigurationMode;
  }

  public NutanixDeploymentInfo setDnsConfigurationMode(DNS_CONFIGURATION_MODE dnsConfigurationMode) {
    this.dnsConfigurationMode = dnsConfigurationMode;
    return this;
  }

  public String getPrimaryDns() {
    return primaryDns;
  }

  public NutanixDeploymentInfo setPrimaryDns(String primaryDns) {
    this.primaryDns = primaryDns;
    return this;
  }

  public String getSecondaryDns() {
    return secondaryDns;
  }

  public NutanixDeploymentInfo setSecondaryDns(String secondaryDns) {
    this.secondaryDns = secondaryDns;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public NutanixDeploymentInfo setUsername(String username) {
    this.username = username;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public NutanixDeploymentInfo setPassword(String password) {
    this.password = password;
    return this;
  }

  public Integer getSshPort() {
    return sshPort;
  }

  public NutanixDeploymentInfo setSshPort(Integer sshPort) {
    this.sshPort = sshPort;
    return this;
  }

  public Boolean getWasInfoDownloaded() {
    return wasInfoDownloaded;
  }

  public NutanixDeploymentInfo setWasInfoDownloaded(Boolean wasInfoDownloaded) {
    this.wasInfoDownloaded = wasInfoDownloaded;
    return this;
  }

  /**
   * True when either mode is STATIC, and a null mode counts as not static. For example, IP DHCP
   * with DNS STATIC gives true here but false from isManualIpConfig.
   */
  public boolean isManualConfig() {
    return getIpConfigurationMode() == IP_CONFIGURATION_MODE.STATIC
        || getDnsConfigurationMode() == DNS_CONFIGURATION_MODE.STATIC;
  }

  /**
   * Looks only at the IP mode, so static DNS on its own does not make this true.
   */
  public boolean isManualIpConfig() {
    return getIpConfigurationMode() == IP_CONFIGURATION_MODE.STATIC;
  }

  /**
   * Prints the cluster, storage container, network and the IP and DNS settings only. The id, vm,
   * username, password, SSH port and download flag are left out.
   */
  @Override
  public String toString() {
    return "NutanixDeploymentInfo{\n " +
        "cluster=" + cluster +
        ",\n storageContainer='" + storageContainer + '\'' +
        ",\n network='" + network + '\'' +
        ",\n ipConfigurationMode='" + ipConfigurationMode + '\'' +
        ",\n ipAddress='" + ipAddress + '\'' +
        ",\n subnetMask='" + subnetMask + '\'' +
        ",\n defaultGateway='" + defaultGateway + '\'' +
        ",\n dnsConfigurationMode='" + dnsConfigurationMode + '\'' +
        ",\n primaryDns=" + primaryDns +
        ",\n secondaryDns=" + secondaryDns +
        '}';
  }
}
