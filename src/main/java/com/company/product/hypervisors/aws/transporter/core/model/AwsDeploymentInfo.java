/*
 * JPA entity, cached in Hibernate's second-level cache with read-write concurrency, that stores
 * one row of AWS deployment settings and progress per remote node. Instance type, inbound filter
 * and operation mode each have a "previous" copy: callers change the current values, ask
 * areCriticalChanges whether anything differs, then either applyEditChanges to accept the edits or
 * rollbackEditChanges to restore the copies. Region, EC2 instance, availability zone and subnet
 * are eager many-to-one links to discovery entities, and getDi picks a discovery item from the
 * first three. Setters return this for chaining, except setId.
 */
package com.company.product.hypervisors.aws.transporter.core.model;

import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Contains the deployment information for a specific remote node.
 */
@Entity
@Table(name = "aws_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AwsDeploymentInfo {
    /** Defines the the way the transporter is operating */
    public enum OPERATION_MODE {
        RUNNING_WHILE_REQUIRED,         // the transporter will run only when jobs involving remote nodes are running.
        ALWAYS_RUNNING;                 // the transporter is running all the time (e.g. affects cost)
        
        /**
         * True only for RUNNING_WHILE_REQUIRED; ALWAYS_RUNNING gives false.
         */
        public boolean isRunningWhileRequired() {
            return this == RUNNING_WHILE_REQUIRED;
        }
    }
    
    /** State of the deployment for a particular remote node */
    public static enum DEPLOYMENT_STATE {
        /**
         * Stored by ordinal like OPERATION_MODE, so the declaration order must stay fixed; new
         * states can only be appended.
         */
        INITIAL,                        // initial state before any work is completed
        PROVISIONED,                    // instance is provisioned
        CONFIGURED,                     // instance is configured
        TRANSPORTER_INSTALLED,          // the transporter instance is installed and upgraded
        LOCAL_ARTIFACTS_CREATED         // the local artifacts are prepared successfully
    }
    
    
    /**
     * IDENTITY generation means the database assigns the key on insert, so id is null for an
     * entity that has not been persisted yet.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;
    
    /* Entity's that are initialized from the Discovery module are not saved as nested entities - instead they are used
     * for looking up the discovery item that is related to the deployed EC2 instance.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = true)
    private Region region;
    
    /**
     * Eager, so the instance row is loaded together with this one; the join column is nullable,
     * and a null here removes it from getDiscoveryItemAwareItems.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "Ec2InstanceId", nullable = true)
    private Ec2Instance ec2Instance;
    
    /**
     * Not among the entities passed to getDiscoveryItemAwareItems, so it never decides what getDi
     * returns.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "AvailabilityZoneId", nullable = true)
    private AvailabilityZone availabilityZone;
    
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SubnetId", nullable = true)
    private Subnet subnet;
    
    /**
     * The current value; it is compared with instanceTypePrevious to detect an unsaved edit.
     */
    @Basic
    @Column(name = "InstanceType", nullable = true)
    private String instanceType;
    
    /**
     * Snapshot used by rollbackEditChanges and refreshed by applyEditChanges or
     * setInstanceTypeNoRollback.
     */
    @Basic
    @Column(name = "InstanceTypePrevious", nullable = true)
    private String instanceTypePrevious;
    
    /**
     * One string; when set from a list, the entries are joined with ';'.
     */
    @Basic
    @Column(name = "InboundFilter", nullable = true)
    private String inboundFilter;
    
    @Basic
    @Column(name = "InboundFilterPrevious", nullable = true)
    private String inboundFilterPrevious;
    
    /**
     * Together with operationModePrevious, this is the third field that areCriticalChanges checks.
     */
    @Basic
    @Column(name = "OperationMode", nullable = true)
    private OPERATION_MODE operationMode;
    
    @Basic
    @Column(name = "OperationModePrevious", nullable = true)
    private OPERATION_MODE operationModePrevious;
    
    @Basic
    @Column(name = "KeypairName", nullable = true)
    private String keypairName;
    
    @Basic
    @Column(name = "KeyMaterial", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyMaterial;
    
    @Basic
    @Column(name = "SecurityGroupName", nullable = true)
    private String securityGroupName;
    
    @Basic
    @Column(name = "SecurityGroupId", nullable = true)
    private String securityGroupId;
    
    /**
     * Nullable, so a row may hold no state at all besides the listed stages.
     */
    @Basic
    @Column(name = "DeploymentState", nullable = true)
    private DEPLOYMENT_STATE deploymentState;
    
    @Basic
    @Column(name = "WasInfoDownloaded", nullable = true)
    private Boolean wasInfoDownloaded;                 // true if the user has downloaded the deployment info
    
    //
    // Internal Configuration
    //
    @Basic
    @Column(name = "AutoConfigureVpc", nullable = true)
    private Boolean autoConfigureVpc;                 // true if VPC will be automatically configured
    
    /**
     * Boolean objects here and below may be null for rows saved without them, so unboxing them
     * without a check can throw.
     */
    @Basic
    @Column(name = "IsWindowsPlatform", nullable = true)
    private Boolean isWindowsPlatform;                // true if Windows will be deployed
    
    /**
     * Initialised to false to match the non-null column, so a new entity can be inserted without
     * setting it.
     */
    @Basic
    @Column(name = "Support64BitAmazonEbsRepository", nullable = false)
    private Boolean support64BitAmazonEbsRepository = false;          // true if 64-bit AmazonEBS repository is expected to be added
    
    /**
     * Integer, not int, so an unset port is null rather than 0.
     */
    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;                            // the SSH port to which we can login
    
    @Basic
    @Column(name = "UserName", nullable = true)
    private String userName;                            // user for the SSH connection
    
    
    /**
     * Updates the object, resets all edit dirty flags by back-filling them with new properties' values.
     */
    public AwsDeploymentInfo applyEditChanges() {
        // Copies current values over the snapshots, after which the three change checks return
        // false until the next edit.
        instanceTypePrevious = instanceType;
        inboundFilterPrevious = inboundFilter;
        operationModePrevious = operationMode;
        
        return this;
    }
    
    /**
     * Rolls back all edit changes to the previous values.
     */
    public AwsDeploymentInfo rollbackEditChanges() {
        // Restores only the three edited fields; key pair, security group, state and the other
        // fields are not affected.
        instanceType = instanceTypePrevious;
        inboundFilter = inboundFilterPrevious;
        operationMode = operationModePrevious;
        
        return this;
    }
    
    /**
     * Returns true if there are some changes in critical choices that lead to the equipment update.
     */
    public boolean areCriticalChanges() {
        // Example: loaded with instanceType and instanceTypePrevious both "t3.micro", then
        // setInstanceType("t3.large") makes this true; rollbackEditChanges brings back "t3.micro"
        // and it becomes false again.
        return isInstanceTypeChanged() || isInboundFilterChanged() || ObjectUtils.notEqual(operationMode, operationModePrevious);
    }
    
    /**
     * Returns true if the instance type was changed after the object was loaded.
     */
    public boolean isInstanceTypeChanged() {
        // ObjectUtils.notEqual is null-safe: both null gives false, and exactly one null gives
        // true.
        return ObjectUtils.notEqual(instanceType, instanceTypePrevious);
    }
    
    /**
     * Returns true if the inbound filter was changed after the object was loaded.
     */
    public boolean isInboundFilterChanged() {
        // Setting a filter through either setter leaves inboundFilterPrevious untouched, so any
        // new value counts as a change here.
        return ObjectUtils.notEqual(inboundFilter, inboundFilterPrevious);
    }
    
    
    public Long getId() {
        return id;
    }
    
    /**
     * Normally left to the persistence layer, since the key is generated by the database.
     */
    public void setId(Long id) {
        this.id = id;
    }
    
    public Region getRegion() {
        return region;
    }
    
    public AwsDeploymentInfo setRegion(Region region) {
        this.region = region;
        return this;
    }
    
    public Ec2Instance getEc2Instance() {
        return ec2Instance;
    }
    
    /**
     * Takes the discovery item of the first entry in getDiscoveryItemAwareItems, or null when that
     * list is empty.
     */
    public AwsDiscoveryItem getDi() {
        List<DiscoveryItemAware<AwsDiscoveryItem>> discoveryItemAwareItems = getDiscoveryItemAwareItems();
        return discoveryItemAwareItems.isEmpty() ? null : discoveryItemAwareItems.get(0).getDiscoveryItem();
    }
    
    /**
     * Builds the list through a utility helper from ec2Instance, region and subnet, passed in that
     * order; getDi relies on that order to choose its item.
     */
    public List<DiscoveryItemAware<AwsDiscoveryItem>> getDiscoveryItemAwareItems() {
        return com.company.product.utils.ObjectUtils.getNonNull(ec2Instance, region, subnet);
    }
    
    public AwsDeploymentInfo setEc2Instance(Ec2Instance ec2Instance) {
        this.ec2Instance = ec2Instance;
        return this;
    }
    
    public AvailabilityZone getAvailabilityZone() {
        return availabilityZone;
    }
    
    public AwsDeploymentInfo setAvailabilityZone(AvailabilityZone availabilityZone) {
        this.availabilityZone = availabilityZone;
        return this;
    }
    
    public Subnet getSubnet() {
        return subnet;
    }
    
    public AwsDeploymentInfo setSubnet(Subnet subnet) {
        this.subnet = subnet;
        return this;
    }
    
    public String getInboundFilter() {
        return inboundFilter;
    }
    
    public AwsDeploymentInfo setInboundFilter(String inboundFilter) {
        this.inboundFilter = inboundFilter;
        return this;
    }
    
    public AwsDeploymentInfo setInboundFilter(List<String> inboundFilter) {
        this.inboundFilter = StringUtils.join(inboundFilter, ";");
        return this;
    }
    
    public String getInstanceType() {
        return instanceType;
    }
    
    public AwsDeploymentInfo setInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }
    
    /**
     * Sets the instance type and also the 'previous' value, so the change cannot be rolled back.
     */
    public AwsDeploymentInfo setInstanceTypeNoRollback(String instanceType) {
        // Writing both fields means isInstanceTypeChanged stays false and rollbackEditChanges
        // keeps this value.
        this.instanceType = instanceType;
        this.instanceTypePrevious = instanceType;
        return this;
    }
    
    public OPERATION_MODE getOperationMode() {
        return operationMode;
    }
    
    public AwsDeploymentInfo setOperationMode(OPERATION_MODE operationMode) {
        this.operationMode = operationMode;
        return this;
    }
    
    public String getKeypairName() {
        return keypairName;
    }
    
    public AwsDeploymentInfo setKeypairName(String keypairName) {
        this.keypairName = keypairName;
        return this;
    }
    
    public String getKeyMaterial() {
        return keyMaterial;
    }
    
    public AwsDeploymentInfo setKeyMaterial(String keyMaterial) {
        this.keyMaterial = keyMaterial;
        return this;
    }
    
    public String getSecurityGroupName() {
        return securityGroupName;
    }
    
    public AwsDeploymentInfo setSecurityGroupName(String securityGroupName) {
        this.securityGroupName = securityGroupName;
        return this;
    }
    
    public String getSecurityGroupId() {
        return securityGroupId;
    }
    
    public AwsDeploymentInfo setSecurityGroupId(String securityGroupId) {
        this.securityGroupId = securityGroupId;
        return this;
    }
    
    public DEPLOYMENT_STATE getDeploymentState() {
        return deploymentState;
    }
    
    public AwsDeploymentInfo setDeploymentState(DEPLOYMENT_STATE deploymentState) {
        this.deploymentState = deploymentState;
        return this;
    }
    
    public Boolean getWasInfoDownloaded() {
        return wasInfoDownloaded;
    }
    
    public AwsDeploymentInfo setWasInfoDownloaded(Boolean wasInfoDownloaded) {
        this.wasInfoDownloaded = wasInfoDownloaded;
        return this;
    }
    
    public Boolean getAutoConfigureVpc() {
        return autoConfigureVpc;
    }
    
    public AwsDeploymentInfo setAutoConfigureVpc(Boolean autoConfigureVpc) {
        this.autoConfigureVpc = autoConfigureVpc;
        return this;
    }
    
    public Boolean getIsWindowsPlatform() {
        return isWindowsPlatform;
    }
    
    public AwsDeploymentInfo setIsWindowsPlatform(Boolean isWindowsPlatform) {
        this.isWindowsPlatform = isWindowsPlatform;
        return this;
    }
    
    public Boolean getSupport64BitAmazonEbsRepository() {
        return support64BitAmazonEbsRepository;
    }
    
    public AwsDeploymentInfo setSupport64BitAmazonEbsRepository(Boolean support64BitAmazonEbsRepository) {
        this.support64BitAmazonEbsRepository = support64BitAmazonEbsRepository;
        return this;
    }
    
    public Integer getSshPort() {
        return sshPort;
    }
    
    public AwsDeploymentInfo setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public AwsDeploymentInfo setUserName(String userName) {
        this.userName = userName;
        return this;
    }
    
    @Override
    public String toString() {
        // Lists the location, instance, edit-tracking and configuration fields; id, keypairName,
        // keyMaterial, securityGroupName, securityGroupId and wasInfoDownloaded are left out.
        return "AwsDeploymentInfo{\n" +
                " region=" + region +
                ",\n ec2Instance=" + ec2Instance +
                ",\n availabilityZone='" + availabilityZone + '\'' +
                ",\n subnet='" + subnet + '\'' +
                ",\n instanceType='" + instanceType + '\'' +
                ",\n instanceTypePrevious='" + instanceTypePrevious + '\'' +
                ",\n inboundFilter='" + inboundFilter + '\'' +
                ",\n inboundFilterPrevious='" + inboundFilterPrevious + '\'' +
                ",\n operationMode=" + operationMode +
                ",\n operationModePrevious=" + operationModePrevious +
                ",\n deploymentState=" + deploymentState +
                ",\n autoConfigureVpc=" + autoConfigureVpc +
                ",\n isWindowsPlatform=" + isWindowsPlatform +
                ",\n support64BitAmazonEbsRepository=" + support64BitAmazonEbsRepository +
                ",\n sshPort=" + sshPort +
                ",\n userName=" + userName +
                '}';
    }
}
