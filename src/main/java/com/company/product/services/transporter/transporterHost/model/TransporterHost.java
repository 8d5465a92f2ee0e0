/*
 * Persists one transporter host as a JPA entity in the RemoteNodes table and tracks edits with
 * paired current and previous values. Setters change only the current value. applyEditChanges
 * copies current into previous to commit an edit, and rollbackEditChanges copies previous back to
 * undo it. areCriticalChanges, isPortChanged and isDataPortChanged compare the two sides to tell
 * callers what changed, and runtime and AWS deployment info join commit, rollback and the critical
 * check through their own methods of the same names. Other methods derive load limits, upgrade and
 * access eligibility, resolved addresses and supported hypervisor types from the stored fields and
 * related info.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.utils.DatetimeUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly rather than through the fluent
 * setters, so logic added to a setter does not run on load. The READ_WRITE strategy keeps loaded
 * hosts in the second-level cache, and changes made outside Hibernate are not seen by that cache.
 */
@Entity
@Table(name = "RemoteNodes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TransporterHost implements Identifiable, Stateful, CanAssignToTenant {
    public enum TYPE {
        GENERIC,
        AWS,
        UNIVERSAL,
        VMWARE,
        PHYSICAL,
        NUTANIX,
        VMAGENT
    }

    /**
     * Also stored by ordinal, so new constants belong at the end.
     */
    public enum LOGGING_LEVEL {
        AUTO,
        DEBUG;
    }

    /**
     * Picks the capacity rule in getMaxLoad; a constant without a matching case reaches its
     * default branch and throws.
     */
    public enum LOAD_TYPE {
        GENERIC_TASK,
        DISK_MOUNT;
    }

    /**
     * These strings equal the entity's Java field names, not column names; even
     * COLUMN_MASTER_TENANT_VID holds the field name masterTenantVid rather than the column
     * MasterTenantVid. Renaming one of those fields means updating its constant.
     */
    public static final String TYPE_FIELD = "type";
    public static final String HOST_FIELD = "host";
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
    public static final String IS_PROXY_TRANSPORTER_FIELD = "isProxyTransporter";
    public static final String TRANSPORTER_POOL_FIELD = "transporterPool";
    public static final String VMWARE_DEPLOYMENT_INFO_FIELD = "vmwareDeploymentInfo";
    public static final String HYPERV_DEPLOYMENT_INFO_FIELD = "hypervDeploymentInfo";
    public static final String PHYSICAL_DEPLOYMENT_INFO_FIELD = "physicalDeploymentInfo";
    public static final String ORACLE_RMAN_DEPLOYMENT_INFO_FIELD = "oracleRmanDeploymentInfo";
    public static final String LOGGING_LEVEL_FIELD = "loggingLevel";
    public static final String DISABLE_DEBUG_LOGGING_FIELD = "disableDebugLoggingDate";

    /**
     * Limits declared for use elsewhere; nothing in this class checks them.
     */
    public static final int NAME_MAX_LENGTH = 50;
    public static final int MAX_REPOSITORY_PROXY_TRANSPORTER = 10;

    /**
     * Assigned by the database identity column on insert, so it is null on a new instance until
     * persisted; neither update nor cloneInstance copies it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Drives canBeUpgraded; it has no previous partner, so rollbackEditChanges leaves it as set.
     */
    @Basic
    @Column(name = "type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "IsLocal", nullable = false)
    private Boolean local;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Each ...Previous column holds the last committed value of its partner and is declared NOT
     * NULL, so it has to be filled, through applyEditChanges or update, before the first insert.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "HostPrevious", nullable = false)
    private String hostPrevious;

    @Basic
    @Column(name = "Port", nullable = false)
    private Integer port;

    @Basic
    @Column(name = "PortPrevious", nullable = false)
    private Integer portPrevious;

    @Basic
    @Column(name = "DataPortRangeStart", nullable = false)
    private Integer dataPortRangeStart;

    @Basic
    @Column(name = "DataPortRangeStartPrevious", nullable = false)
    private Integer dataPortRangeStartPrevious;

    @Basic
    @Column(name = "DataPortRangeEnd", nullable = false)
    private Integer dataPortRangeEnd;

    @Basic
    @Column(name = "DataPortRangeEndPrevious", nullable = false)
    private Integer dataPortRangeEndPrevious;

    /**
     * Base slot count that getMaxLoad uses for GENERIC_TASK; areCriticalChanges does not compare
     * it.
     */
    @Basic
    @Column(name = "LoadFactor", nullable = false)
    private Integer loadFactor;

    @Basic
    @Column(name = "LoadFactorPrevious", nullable = false)
    private Integer loadFactorPrevious;

    /**
     * Added on top of loadFactor only for high-priority generic tasks; null adds nothing.
     */
    @Basic
    @Column(name = "AdditionalLoadFactor", nullable = false)
    private Integer additionalLoadFactor;

    @Basic
    @Column(name = "AdditionalLoadFactorPrevious", nullable = false)
    private Integer additionalLoadFactorPrevious;

    /**
     * The column definition gives the database an empty-text default for this column when the
     * schema is generated from the mapping.
     */
    @Basic
    @Column(name = "Description", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String description;

    @Basic
    @Column(name = "DescriptionPrevious", nullable = false, columnDefinition = "VARCHAR(1024) NOT NULL DEFAULT ''")
    private String descriptionPrevious;

    /**
     * cloneInstance sets it to false and update leaves it untouched, so copying settings from
     * another host never changes it.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Basic
    @Column(name = "Firewalled", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT FALSE")
    private Boolean firewalled;

    @Basic
    @Column(name = "MonitorAddressChanges", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT FALSE")
    private Boolean monitorAddressChanges;

    /**
     * Compared by areCriticalChanges, so a change of logging level counts as critical.
     */
    @Basic
    @Column(name = "LoggingLevel", nullable = false)
    private LOGGING_LEVEL loggingLevel;

    @Basic
    @Column(name = "LoggingLevelPrevious", nullable = false)
    private LOGGING_LEVEL loggingLevelPrevious;

    /**
     * isExpiredDebugLogging returns true once this time is in the past; null means no expiry.
     * Conversion to and from the column is handed to the named custom Hibernate type.
     */
    @Column(name = "DisableDebugLoggingDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime disableDebugLoggingDate;

    /**
     * Stored as a primitive but exposed as Boolean by its getter and setter; a difference from
     * isProxyTransporterPrevious counts as critical.
     */
    @Basic
    @Column(name = "IsProxyTransporter", nullable = false)
    private boolean isProxyTransporter;

    @Basic
    @Column(name="IsProxyTransporterPrevious", nullable=false)
    private boolean isProxyTransporterPrevious;

    /**
     * Cascades every operation and loads eagerly; the join column is NOT NULL, so a host needs a
     * StateInfo before it is saved. getState and isAccessible treat a missing one as inaccessible.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    /**
     * Optional; when null, edit tracking skips it, getSupportedHvTypes returns an empty list and
     * isLinuxTransporter returns false.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "RuntimeInfoId", nullable = true)
    private RuntimeInfo runtimeInfo;

    /**
     * Set to the current time by cloneInstance; update never touches it.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Overwritten with the current time on every update call.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * Each deployment info is optional, cascades every operation with the host and loads eagerly.
     * Only the AWS one takes part in edit tracking, and only the physical and VMware ones feed
     * getProxyTransporterFromDeploymentInfo.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "VmwareDeploymentInfoId", nullable = true)
    private VmwareDeploymentInfo vmwareDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "HypervDeploymentInfoId", nullable = true)
    private HypervDeploymentInfo hypervDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "AwsDeploymentInfoId", nullable = true)
    private AwsDeploymentInfo awsDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "PhysicalDeploymentInfoId", nullable = true)
    private PhysicalDeploymentInfo physicalDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "NutanixDeploymentInfoId", nullable = true)
    private NutanixDeploymentInfo nutanixDeploymentInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "OracleRmanDeploymentInfoId", nullable = true)
    private OracleRmanDeploymentInfo oracleRmanDeploymentInfo;

    /**
     * Loaded lazily through the TenantToRemoteNode join table, so reading it needs an open
     * persistence context; no cascade is set, so the tenants have to exist already.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TenantToRemoteNode",
            joinColumns = @JoinColumn(name = "RemoteNodeId", referencedColumnName = "Id"),
            inverseJoinColumns = @JoinColumn(name = "TenantId", referencedColumnName = "Id"))
    private List<Tenant> tenants;

    /**
     * Returned through the multitenancy interface; cloneInstance sets it to the tenant vid passed
     * in.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Lazy, so the pool is fetched on first access; neither update nor cloneInstance copies it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TransporterPoolId")
    private TransporterPool transporterPool;

    /**
     * Neither this nor credentialVid is copied by update, so a clone starts without them.
     */
    @Basic
    @Column(name = "VmVid")
    private String vmVid;

    @Basic
    @Column(name = "CredentialVid")
    private String credentialVid;

    /**
     * not null represents if credential has privileges for the vSphere capability
     */
    @Basic
    @Column(name = "AllowVmwarevSphereCapability")
    private Boolean allowVmwarevSphereCapability;

    /**
     * not null represents if credential has privileges for the repository capability
     */
    @Basic
    @Column(name = "AllowRepositoryManagementCapability")
    private Boolean allowRepositoryManagementCapability;

    /**
     * Stored flag that update copies; isOutdated() does not read it and asks
     * TransporterVersionService instead.
     */
    @Basic
    @Column(name="IsOutOfDate", nullable=false)
    private boolean isOutOfDate;

    /**
     * No-argument constructor that JPA needs; it leaves object fields null and primitive flags
     * false, including fields backed by NOT NULL columns.
     */
    public TransporterHost() {
    }

    /**
     * Commits an edit by copying each tracked current value into its previous partner, giving
     * areCriticalChanges and rollbackEditChanges a new baseline, then lets runtime and AWS info
     * commit theirs. Fields without a partner, such as type, firewalled or monitorAddressChanges,
     * are not tracked.
     */
    public TransporterHost applyEditChanges() {
        namePrevious = name;
        descriptionPrevious = description;
        hostPrevious = host;
        portPrevious = port;
        dataPortRangeStartPrevious = dataPortRangeStart;
        dataPortRangeEndPrevious = dataPortRangeEnd;
        loadFactorPrevious = loadFactor;
        additionalLoadFactorPrevious = additionalLoadFactor;
        loggingLevelPrevious = loggingLevel;
        if (runtimeInfo != null) {
            runtimeInfo.applyEditChanges();
        }
        isProxyTransporterPrevious=isProxyTransporter;
        if (awsDeploymentInfo != null) {
            awsDeploymentInfo.applyEditChanges();
        }
        return this;
    }

    /**
     * Commits only the port, so isPortChanged turns false while other edits stay pending; a later
     * rollbackEditChanges then keeps the new port.
     */
    public TransporterHost applyPortChange() {
        portPrevious = port;
        return this;
    }

    /**
     * Mirror of applyEditChanges that copies every previous value back into its current field;
     * right after applyEditChanges it changes none of this class's fields.
     */
    public TransporterHost rollbackEditChanges() {
        name = namePrevious;
        description = descriptionPrevious;
        host = hostPrevious;
        port = portPrevious;
        dataPortRangeStart = dataPortRangeStartPrevious;
        dataPortRangeEnd = dataPortRangeEndPrevious;
        loadFactor = loadFactorPrevious;
        additionalLoadFactor = additionalLoadFactorPrevious;
        loggingLevel = loggingLevelPrevious;
        isProxyTransporter=isProxyTransporterPrevious;
        if (runtimeInfo != null) {
            runtimeInfo.rollbackEditChanges();
        }
        if (awsDeploymentInfo != null) {
            awsDeploymentInfo.rollbackEditChanges();
        }
        return this;
    }

    /**
     * True when host, port, either data port bound, logging level or the proxy flag differs from
     * its committed value, or when runtime or AWS info reports a critical change of its own. Name,
     * description and both load factors are left out. ObjectUtils.notEqual treats two nulls as
     * equal.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious) || ObjectUtils.notEqual(port, portPrevious) ||
                ObjectUtils.notEqual(dataPortRangeStart, dataPortRangeStartPrevious) ||
                ObjectUtils.notEqual(dataPortRangeEnd, dataPortRangeEndPrevious) ||
                ObjectUtils.notEqual(loggingLevel, loggingLevelPrevious) ||
                ((runtimeInfo != null) && runtimeInfo.areCriticalChanges()) ||
                ObjectUtils.notEqual(isProxyTransporter, isProxyTransporterPrevious) ||
                ((awsDeploymentInfo != null) && awsDeploymentInfo.areCriticalChanges());
    }

    /**
     * Example: port 9000 with portPrevious 9001 gives true until applyEditChanges or
     * applyPortChange runs.
     */
    public boolean isPortChanged() {
        return ObjectUtils.notEqual(port, portPrevious);
    }

    /**
     * A change to either bound counts; both comparisons treat two nulls as equal.
     */
    public boolean isDataPortChanged() {
        return ObjectUtils.notEqual(dataPortRangeStart, dataPortRangeStartPrevious) || ObjectUtils.notEqual(dataPortRangeEnd, dataPortRangeEndPrevious);
    }

    /**
     * Computed by TransporterVersionService on every call, separate from the stored isOutOfDate
     * flag.
     */
    public boolean isOutdated() {
        return TransporterVersionService.isOutdated(this);
    }

    public boolean isTooNew() {
        return TransporterVersionService.isTooNew(this);
    }

    /**
     * VMWARE, UNIVERSAL, AWS, NUTANIX and PHYSICAL qualify outright. GENERIC qualifies only when
     * runtime info reports execute-command support and isFreeBsd() is false, and VMAGENT is not
     * listed, so it yields false.
     */
    public boolean canBeUpgraded() {
        return TYPE.VMWARE.equals(this.type)
                || TYPE.UNIVERSAL.equals(this.type)
                || TYPE.AWS.equals(this.type)
                || TYPE.NUTANIX.equals(this.type)
                || TYPE.PHYSICAL.equals(this.type)
                || (TYPE.GENERIC.equals(this.type) && this.runtimeInfo.isExecuteCommandSupport() && !this.runtimeInfo.isFreeBsd());
    }

    /**
     * All five conditions must hold: state info present, state OK, no pending create, and a
     * version neither outdated nor too new. Because && short-circuits, the version checks run only
     * after the state checks pass.
     */
    public boolean isAccessible() {
        return (this.stateInfo != null && this.stateInfo.getState().isOk() && !this.stateInfo.getChangeStatus().createIsPending() && !this.isOutdated() && !this.isTooNew());

    }

    public List<InetAddress> getIpAddresses() {
        final List<InetAddress> resultAddresses = new ArrayList<>(2);
        try {
            final InetAddress[] addresses = InetAddress.getAllByName(this.getHost());
            for (InetAddress address : addresses) {
                if (!(address.isLoopbackAddress() || address.isAnyLocalAddress())) {
                    resultAddresses.add(address);
                }
            }
        } catch (UnknownHostException ignore) {
            // an unresolvable host yields an empty list
        }
        return resultAddresses;
    }

    /**
     * GENERIC_TASK allows loadFactor slots, plus additionalLoadFactor only for high-priority load
     * and only when that value is set. Example: loadFactor 4 and additionalLoadFactor 2 give 6 for
     * high priority and 4 otherwise. DISK_MOUNT is fixed at 1 whatever the factors are.
     */
    public int getMaxLoad(LOAD_TYPE type, boolean highPriorityLoad) {
        int maxLoad = 0;

        switch (type) {
            case GENERIC_TASK:
                maxLoad = getLoadFactor();
                if (highPriorityLoad && (getAdditionalLoadFactor() != null)) {
                    maxLoad += getAdditionalLoadFactor();
                }
                break;
            case DISK_MOUNT:
                // one mount task at a time
                maxLoad = 1;
                break;
            default:
                throw new FeatureNotSupportedException("unknown load type " + type);
        }

        return maxLoad;
    }

    public Integer getDataPortRangeStart() {
        return dataPortRangeStart;
    }

    public TransporterHost setDataPortRangeStart(Integer dataPortRangeStart) {
        this.dataPortRangeStart = dataPortRangeStart;
        return this;
    }

    public Integer getDataPortRangeStartPrevious() {
        return dataPortRangeStartPrevious;
    }

    public Integer getDataPortRangeEnd() {
        return dataPortRangeEnd;
    }

    public TransporterHost setDataPortRangeEnd(Integer dataPortRangeEnd) {
        this.dataPortRangeEnd = dataPortRangeEnd;
        return this;
    }

    public Integer getDataPortRangeEndPrevious() {
        return dataPortRangeEndPrevious;
    }

    public Boolean getMonitorAddressChanges() {
        return monitorAddressChanges;
    }

    public TransporterHost setMonitorAddressChanges(Boolean monitorAddressChanges) {
        this.monitorAddressChanges = monitorAddressChanges;
        return this;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    @Override
    public STATE getState() {
        // A missing StateInfo maps to INACCESSIBLE, so this path never hands Stateful callers a
        // null from a missing StateInfo.
        return getStateInfo() == null ? STATE.INACCESSIBLE : getStateInfo().getState();
    }

    public TransporterHost setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public Boolean getLocal() {
        return local;
    }

    public TransporterHost setLocal(Boolean local) {
        this.local = local;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public TransporterHost setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public TransporterHost setName(String name) {
        this.name = name;
        return this;
    }

    public Integer getLoadFactor() {
        return loadFactor;
    }

    public TransporterHost setLoadFactor(Integer loadFactor) {
        this.loadFactor = loadFactor;
        return this;
    }

    public Integer getAdditionalLoadFactor() {
        return additionalLoadFactor;
    }

    public TransporterHost setAdditionalLoadFactor(Integer additionalLoadFactor) {
        this.additionalLoadFactor = additionalLoadFactor;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public TransporterHost setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public TransporterHost setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public TransporterHost setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public String getHost() {
        return host;
    }

    /**
     * use it only in case if field really editing (need roll back it in case of any exception)
     * in other cases use setHostNoRollback method
     */
    public TransporterHost setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Sets host and hostPrevious together, committing the change at once: areCriticalChanges does
     * not see it and rollbackEditChanges cannot undo it.
     */
    public TransporterHost setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * Stays uncommitted until applyEditChanges or applyPortChange; isPortChanged compares it
     * against portPrevious.
     */
    public TransporterHost setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Integer getPortPrevious() {
        return portPrevious;
    }

    public String getDescription() {
        return description;
    }

    public TransporterHost setDescription(String description) {
        this.description = description;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public TransporterHost setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Boolean getPreventModification() {
        return preventModification;
    }

    public TransporterHost setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public RuntimeInfo getRuntimeInfo() {
        return runtimeInfo;
    }

    public TransporterHost setRuntimeInfo(RuntimeInfo runtimeInfo) {
        this.runtimeInfo = runtimeInfo;
        return this;
    }

    public Boolean getFirewalled() {
        return firewalled;
    }

    public TransporterHost setFirewalled(Boolean firewalled) {
        this.firewalled = firewalled;
        return this;
    }

    public LOGGING_LEVEL getLoggingLevel() {
        return loggingLevel;
    }

    public TransporterHost setLoggingLevel(LOGGING_LEVEL loggingLevel) {
        this.loggingLevel = loggingLevel;
        return this;
    }

    public LOGGING_LEVEL getLoggingLevelPrevious() {
        return loggingLevelPrevious;
    }

    public DateTime getDisableDebugLoggingDate() {
        return disableDebugLoggingDate;
    }

    public TransporterHost setDisableDebugLoggingDate(DateTime disableDebugLoggingDate) {
        this.disableDebugLoggingDate = disableDebugLoggingDate;
        return this;
    }

    public VmwareDeploymentInfo getVmwareDeploymentInfo() {
        return vmwareDeploymentInfo;
    }

    public TransporterHost setVmwareDeploymentInfo(VmwareDeploymentInfo vmwareDeploymentInfo) {
        this.vmwareDeploymentInfo = vmwareDeploymentInfo;
        return this;
    }

    public AwsDeploymentInfo getAwsDeploymentInfo() {
        return awsDeploymentInfo;
    }

    public TransporterHost setAwsDeploymentInfo(AwsDeploymentInfo deploymentInfo) {
        this.awsDeploymentInfo = deploymentInfo;
        return this;
    }

    public HypervDeploymentInfo getHypervDeploymentInfo() {
        return hypervDeploymentInfo;
    }

    public TransporterHost setHypervDeploymentInfo(HypervDeploymentInfo hypervDeploymentInfo) {
        this.hypervDeploymentInfo = hypervDeploymentInfo;
        return this;
    }

    public PhysicalDeploymentInfo getPhysicalDeploymentInfo() {
        return physicalDeploymentInfo;
    }

    public TransporterHost setPhysicalDeploymentInfo(PhysicalDeploymentInfo physicalDeploymentInfo) {
        this.physicalDeploymentInfo = physicalDeploymentInfo;
        return this;
    }

    public NutanixDeploymentInfo getNutanixDeploymentInfo() {
        return nutanixDeploymentInfo;
    }

    public TransporterHost setNutanixDeploymentInfo(NutanixDeploymentInfo nutanixDeploymentInfo) {
        this.nutanixDeploymentInfo = nutanixDeploymentInfo;
        return this;
    }

    public OracleRmanDeploymentInfo getOracleRmanDeploymentInfo() {
        return oracleRmanDeploymentInfo;
    }

    public TransporterHost setOracleRmanDeploymentInfo(OracleRmanDeploymentInfo oracleRmanDeploymentInfo) {
        this.oracleRmanDeploymentInfo = oracleRmanDeploymentInfo;
        return this;
    }

    public List<Tenant> getTenants() {
        return tenants;
    }

    public TransporterHost setTenants(List<Tenant> tenants) {
        this.tenants = tenants;
        return this;
    }

    public String getVmVid() {
        return vmVid;
    }

    public TransporterHost setVmVid(String vmVid) {
        this.vmVid = vmVid;
        return this;
    }

    public String getCredentialVid() {
        return credentialVid;
    }

    public TransporterHost setCredentialVid(String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    public Boolean getAllowVmwarevSphereCapability() {
        return allowVmwarevSphereCapability;
    }

    public TransporterHost setAllowVmwarevSphereCapability(Boolean allowVmwarevSphereCapabilities) {
        this.allowVmwarevSphereCapability = allowVmwarevSphereCapabilities;
        return this;
    }

    public Boolean getAllowRepositoryManagementCapability() {
        return allowRepositoryManagementCapability;
    }

    public TransporterHost setAllowRepositoryManagementCapability(Boolean allowRepositoryManagementCapabilities) {
        this.allowRepositoryManagementCapability = allowRepositoryManagementCapabilities;
        return this;
    }

    public Boolean getIsOutOfDate() {
        return isOutOfDate;
    }

    public TransporterHost setIsOutOfDate(Boolean bIsOutOfDate) {
        this.isOutOfDate = bIsOutOfDate;
        return this;
    }


    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public TransporterHost setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    public TransporterPool getTransporterPool() {
        return transporterPool;
    }

    public TransporterHost setTransporterPool(TransporterPool transporterPool) {
        this.transporterPool = transporterPool;
        return this;
    }

    /**
     * Compares the runtime OS string with LINUX ignoring case, so linux or Linux also match;
     * returns false when runtime info or its OS is missing.
     */
    public boolean isLinuxTransporter() {
        if (runtimeInfo != null && runtimeInfo.getOs() != null) {
            return runtimeInfo.getOs().equalsIgnoreCase("LINUX");
        }
        return false;
    }

    public Boolean getIsProxyTransporter() {
        return isProxyTransporter;
    }

    public TransporterHost setIsProxyTransporter(Boolean isProxyTransporter) {
        this.isProxyTransporter = isProxyTransporter;
        return this;
    }

    /**
     * Starts from the hypervisor types that runtime info reports and hides VMWARE only when
     * allowVmwarevSphereCapability is explicitly false, since null counts as allowed. The removal
     * acts on the list object runtime info returned, not on a new list made here.
     */
    public List<CommonConstants.HvType> getSupportedHvTypes() {
        // runtimeInfo contains info which hv types are supported on transporter's side
        if (runtimeInfo == null) {
            return Collections.emptyList();
        }

        List<CommonConstants.HvType> supportedHvTypes = runtimeInfo.getSupportedHvTypes();

        if (supportedHvTypes.contains(CommonConstants.HvType.VMWARE)) {
            boolean allowVmwarevSphereCapability = getAllowVmwarevSphereCapability() == null || getAllowVmwarevSphereCapability();
            if (!allowVmwarevSphereCapability) {
                // vsphere should not be shown, we don't have privileges to it
                supportedHvTypes.remove(CommonConstants.HvType.VMWARE);
            }
        }

        return supportedHvTypes;
    }

    @Override
    public String toString() {
        // Multi-line dump that includes each deployment info's own toString; toShortString leaves
        // those and the load settings out.
        return "TransporterHost{" +
                "\n id=" + id +
                ",\n type=" + type +
                ",\n local=" + local +
                ",\n name='" + name + '\'' +
                ",\n host='" + host + '\'' +
                ",\n port=" + port +
                ",\n loadFactor=" + loadFactor +
                ",\n additionalLoadFactor=" + additionalLoadFactor +
                ",\n loggingLevel=" + loggingLevel +
                ",\n vmwareDeploymentInfo=" + vmwareDeploymentInfo +
                ",\n hypervDeploymentInfo=" + hypervDeploymentInfo +
                ",\n awsDeploymentInfo=" + awsDeploymentInfo +
                ",\n physicalDeploymentInfo=" + physicalDeploymentInfo +
                ",\n nutanixDeploymentInfo=" + nutanixDeploymentInfo +
                ",\n oracleRmanDeploymentInfo=" + oracleRmanDeploymentInfo +
                ",\n isProxyTransporter=" + isProxyTransporter +
                ",\n isOutOfDate=" + isOutOfDate +
                '}';
    }

    public String toShortString() {
        return "TransporterHost{" +
                "\n id=" + id +
                ",\n type=" + type +
                ",\n local=" + local +
                ",\n name='" + name + '\'' +
                ",\n host='" + host + '\'' +
                ",\n port=" + port +
                ",\n isProxyTransporter=" + isProxyTransporter +
                '}';
    }

    /**
     * Builds a copy for the given tenant with a fresh added time and modification allowed, then
     * update copies the editable settings and commits them. Id, state info, runtime info,
     * deployment infos, tenants, pool, vmVid and credentialVid are not copied, so state info has
     * to be set before the clone is saved.
     */
    @Override
    public Identifiable cloneInstance(String tenantVid) {
        TransporterHost th = new TransporterHost()
                .setMasterTenantVid(tenantVid)
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false);
        th.update(this);
        return th;
    }

    /**
     * Copies newItem's editable fields into this instance and commits them; a newItem that is not
     * a TransporterHost fails the cast with ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((TransporterHost) newItem);
        return this;
    }

    /**
     * Plain setters alone would leave the copied values pending, so applyEditChanges runs at the
     * end and makes this class's previous fields match. That call also commits pending changes in
     * this host's own runtime and AWS info, which are not copied from tr.
     */
    private void update(TransporterHost tr) {
        this
                .setAdditionalLoadFactor(tr.getAdditionalLoadFactor())
                .setDataPortRangeEnd(tr.getDataPortRangeEnd())
                .setDataPortRangeStart(tr.getDataPortRangeStart())
                .setDescription(tr.getDescription())
                .setFirewalled(tr.getFirewalled())
                .setHost(tr.getHost())
                .setLocal(tr.getLocal())
                .setLoadFactor(tr.getLoadFactor())
                .setLoggingLevel(tr.getLoggingLevel())
                .setDisableDebugLoggingDate(tr.getDisableDebugLoggingDate())
                .setMonitorAddressChanges(tr.getMonitorAddressChanges())
                .setName(tr.getName())
                .setPort(tr.getPort())
                .setType(tr.getType())
                .setAllowVmwarevSphereCapability(tr.getAllowVmwarevSphereCapability())
                .setAllowRepositoryManagementCapability(tr.getAllowRepositoryManagementCapability())
                .setViewed(tr.getViewed())
                .setIsProxyTransporter(tr.getIsProxyTransporter())
                .setIsOutOfDate(tr.getIsOutOfDate())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        applyEditChanges();
    }

    /**
     * Physical deployment info wins when both it and VMware info are set, and the result is null
     * when neither is. Lookup is delegated to that deployment info with the given resolver, and
     * its exceptions pass through.
     */
    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
        TransporterHost proxyTransporter = null;
        if (Objects.nonNull(getPhysicalDeploymentInfo())) {
            proxyTransporter = getPhysicalDeploymentInfo()
                    .getProxyTransporterFromDeploymentInfo(gr);
        } else if(Objects.nonNull(getVmwareDeploymentInfo())) {
            proxyTransporter = getVmwareDeploymentInfo()
                    .getProxyTransporterFromDeploymentInfo(gr);
        }
        return proxyTransporter;
    }

    /**
     * True only once a disable time is set and has passed; a null date never expires.
     */
    public boolean isExpiredDebugLogging() {
        return disableDebugLoggingDate != null && disableDebugLoggingDate.isBeforeNow();
    }
}
