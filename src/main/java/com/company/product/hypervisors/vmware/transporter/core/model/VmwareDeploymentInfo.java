/*
 * Persists, as a cached JPA entity, where and how a VMware transporter is placed or reached. It
 * holds optional links to a cluster, ESX host, datastore, network and virtual machine, guest IP
 * and DNS settings, SSH login details and a downloaded flag. Each setter returns the same
 * instance, so callers such as the transporter operations fill it in one fluent chain.
 * getDiscoveryItemAwareItems gathers the links that are set in a fixed priority, and getDi takes
 * the first of them, so the highest-priority link decides the discovery item. Proxy transporter
 * lookup is handed to VmwareUtils together with this instance.
 */
package com.company.product.hypervisors.vmware.transporter.core.model;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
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
 * This class holds information about nodes where transporters for particular vmware endpoints should be deployed.
 */
@Entity
@Table(name = "vmware_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmwareDeploymentInfo implements Identifiable {

    /**
     * Hold the Java field names of vm and masterTenantVid; with field access these are also the
     * persistent property names, so renaming either field must be mirrored here.
     */
    public static String VM_FIELD = "vm";
    public static String MASTER_VID_FIELD = "masterTenantVid";

    public enum IP_CONFIGURATION_MODE {DHCP, STATIC}

    /**
     * Stored by ordinal in the same way as the IP mode, so the order of constants is part of the
     * stored data.
     */
    public enum DNS_CONFIGURATION_MODE {DHCP, STATIC}

    /**
     * Filled by the database identity column, so it stays null until the entity is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * All five placement links are eager and nullable and any mix may be set;
     * getDiscoveryItemAwareItems decides which one counts.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "EsxHostId", nullable = true)
    private EsxHost host;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DatastoreId", nullable = true)
    private Datastore datastore;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "NetworkId", nullable = true)
    private Network network;

    /**
     * Set when the transporter runs on an existing virtual machine; this link ranks first in
     * getDiscoveryItemAwareItems.
     */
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

    /**
     * Read and written through the custom Hibernate type EncryptedString rather than as a plain
     * string column; the getter returns the value as that type yields it.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    /**
     * A Boolean rather than a boolean, so null is a third value, distinct from false, for rows
     * where it was never set.
     */
    @Basic
    @Column(name = "WasInfoDownloaded", nullable = true)
    private Boolean wasInfoDownloaded;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Has no name of its own, so callers of Identifiable.getName must cope with null for this
     * entity.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Like every setter here, returns this so that calls can be chained.
     */
    public VmwareDeploymentInfo setId(Long id) {
        this.id = id;
        return this;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public VmwareDeploymentInfo setCluster(Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    /**
     * Exposes the host field under the EsxHost name; the field and its join column keep the
     * shorter name.
     */
    public EsxHost getEsxHost() {
        return host;
    }

    public VmwareDeploymentInfo setEsxHost(EsxHost host) {
        this.host = host;
        return this;
    }

    public Datastore getDatastore() {
        return datastore;
    }

    public VmwareDeploymentInfo setDatastore(Datastore datastore) {
        this.datastore = datastore;
        return this;
    }

    public Network getNetwork() {
        return network;
    }

    public VmwareDeploymentInfo setNetwork(Network network) {
        this.network = network;
        return this;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public VmwareDeploymentInfo setVm(VirtualMachine vm) {
        this.vm = vm;
        return this;
    }

    /**
     * Returns the discovery item of the highest-priority link that is set, or null when none is
     * set. Example: with vm null and both datastore and network set, the result is the datastore's
     * item.
     */
    public VmwareDiscoveryItem getDi() {
        List<DiscoveryItemAware<VmwareDiscoveryItem>> discoveryItemAwareItems = getDiscoveryItemAwareItems();
        return discoveryItemAwareItems.isEmpty() ? null : discoveryItemAwareItems.get(0).getDiscoveryItem();
    }

    /**
     * Only element 0 of this list is read by getDi, so moving an argument changes which discovery
     * item every caller of getDi receives.
     */
    public List<DiscoveryItemAware<VmwareDiscoveryItem>> getDiscoveryItemAwareItems() {
        //noinspection unchecked
        return ObjectUtils.getNonNull(vm, datastore, network, cluster, host); // in this priority
    }

    public IP_CONFIGURATION_MODE getIpConfigurationMode() {
        return ipConfigurationMode;
    }

    public VmwareDeploymentInfo setIpConfigurationMode(IP_CONFIGURATION_MODE ipConfigurationMode) {
        this.ipConfigurationMode = ipConfigurationMode;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public VmwareDeploymentInfo setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public VmwareDeploymentInfo setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
        return this;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public VmwareDeploymentInfo setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
        return this;
    }

    public DNS_CONFIGURATION_MODE getDnsConfigurationMode() {
        return dnsConfigurationMode;
    }

    public VmwareDeploymentInfo setDnsConfigurationMode(DNS_CONFIGURATION_MODE dnsConfigurationMode) {
        this.dnsConfigurationMode = dnsConfigurationMode;
        return this;
    }

    public String getPrimaryDns() {
        return primaryDns;
    }

    public VmwareDeploymentInfo setPrimaryDns(String primaryDns) {
        this.primaryDns = primaryDns;
        return this;
    }

    public String getSecondaryDns() {
        return secondaryDns;
    }

    public VmwareDeploymentInfo setSecondaryDns(String secondaryDns) {
        this.secondaryDns = secondaryDns;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VmwareDeploymentInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VmwareDeploymentInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public VmwareDeploymentInfo setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public Boolean getWasInfoDownloaded() {
        return wasInfoDownloaded;
    }

    public VmwareDeploymentInfo setWasInfoDownloaded(Boolean wasInfoDownloaded) {
        this.wasInfoDownloaded = wasInfoDownloaded;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public VmwareDeploymentInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Delegates to VmwareUtils with this instance; any failure there reaches the caller unchanged
     * as Exception.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
        return VmwareUtils.getProxyTransporterFromDeploymentInfo(gr, this);
    }

    /**
     * Lists only the cluster, host, datastore, network and IP/DNS settings; vm, username,
     * password, SSH port, the downloaded flag and masterTenantVid are left out.
     */
    @Override
    public String toString() {
        return "VmwareDeploymentInfo{\n" +
            " cluster=" + cluster + ",\n" +
            " host=" + host + ",\n" +
            " datastore='" + datastore + '\'' + ",\n" +
            " network='" + network + '\'' + ",\n" +
            " ipConfigurationMode='" + ipConfigurationMode + '\'' + ",\n" +
            " ipAddress='" + ipAddress + '\'' + ",\n" +
            " subnetMask='" + subnetMask + '\'' + ",\n" +
            " defaultGateway='" + defaultGateway + '\'' + ",\n" +
            " dnsConfigurationMode='" + dnsConfigurationMode + '\'' + ",\n" +
            " primaryDns=" + primaryDns + ",\n" +
            " secondaryDns=" + secondaryDns +
            '}';
    }

}
