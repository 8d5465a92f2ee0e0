/*
 * JPA entity, stored in aws_Ami with field access and a read-write second-level cache, that lets
 * an image record stand in wherever the VirtualMachine, HasSavepoints and Hierarchical interfaces
 * are expected. It hangs under a Region, which supplies its parent, its discovery item and part of
 * its accessibility. It owns an ordered list of Savepoint rows, and the savepoint helpers read
 * that list from its newest end. Most VM-facing methods return fixed answers (empty lists, null
 * host, UNKNOWN power state and OS type). Most setters return this so calls can be chained.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.savepoint.model.Disk;
import com.company.product.services.savepoint.model.Savepoint;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "aws_Ami")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Ami implements Identifiable, HasSavepoints, Hierarchical, VirtualMachine, DiscoveryItemAware<AwsDiscoveryItem> {

	/**
	 * Public so that code outside the entity can name this column; the replicaUuid mapping below
	 * uses the same constant.
	 */
	public static final String REPLICA_UUID_COLUMN = "replicaUuid";

	/**
	 * Assigned by the database identity column on insert, so it stays null until the entity is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "AmiId", nullable = false)
	private String amiId;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "VirtualizationType", nullable = false)
	private String virtualizationType;

	@Basic
	@Column(name = REPLICA_UUID_COLUMN, nullable = false)
	private String replicaUuid;

	@Basic
	@Column(name = "OriginInstanceId", nullable = true)
	private String originInstanceId;

	/**
	 * Lazy and non-null. getParent, getDiscoveryItem and isAccessible all go through it, so
	 * reaching them can load the region.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RegionId", nullable = false)
	private Region region;

	/**
	 * Non-null column that isAccessible dereferences directly, so an unset condition makes that
	 * call throw.
	 */
	@Basic
	@Column(name = "Condition", nullable = false)
	private CONDITION condition;

	/**
	 * Persisted as epoch milliseconds in a numeric column through the named custom Hibernate type;
	 * updated below is stored the same way.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * The AmiId foreign key here is a column of the savepoint table, not this entity's amiId
	 * column. Because of cascade ALL with orphanRemoval, dropping an element from the list deletes
	 * that savepoint row. Loading orders the list by created ascending, so the last element is the
	 * newest, which the getLastSavepoint methods depend on.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "AmiId", nullable = true)
	@OrderBy(clause = "created ASC")
	private List<Savepoint> savepoints;

	/**
	 * Nullable; getReplicationState reports a stored null as UNKNOWN.
	 */
	@Basic
	@Column(name = "ReplicationState", nullable = true)
	private REPLICATION_STATE replicationState;

	/**
	 * Saved and deleted together with this entity through cascade ALL, and loaded lazily.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "OriginalInfoId", nullable = true)
	private OriginalInfo originalInfo;

	@Basic
	@Column(name = "FailoverTargetVid", nullable = true)
	private String failoverTargetVid;

	@Basic
	@Column(name = "Size", nullable = false)
	private Long size;

	@Override
	public Long getId() {
		return id;
	}

	public Ami setId(final Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public Ami setUuid(final String uuid) {
		this.uuid = uuid;
		return this;
	}

	public String getAmiId() {
		return amiId;
	}

	public Ami setAmiId(final String amiId) {
		this.amiId = amiId;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public Ami setName(final String name) {
		this.name = name;
		return this;
	}

	public String getVirtualizationType() {
		return virtualizationType;
	}

	public Ami setVirtualizationType(final String virtualizationType) {
		this.virtualizationType = virtualizationType;
		return this;
	}

	public String getReplicaUuid() {
		return replicaUuid;
	}

	public Ami setReplicaUuid(final String replicaUuid) {
		this.replicaUuid = replicaUuid;
		return this;
	}

	public String getOriginInstanceId() {
		return originInstanceId;
	}

	public Ami setOriginInstanceId(final String originInstanceId) {
		this.originInstanceId = originInstanceId;
		return this;
	}

	public Region getRegion() {
		return region;
	}

	public Ami setRegion(final Region region) {
		this.region = region;
		return this;
	}

	@Override
	public DateTime getAdded() {
		return added;
	}

	public Ami setAdded(final DateTime added) {
		this.added = added;
		return this;
	}

	@Override
	public DateTime getUpdated() {
		return updated;
	}

	@Override
	public OS_TYPE getOsType() {
		return OS_TYPE.UNKNOWN;
	}

	@Override
	public boolean isWindowsPlatform() {
		return false;
	}

	@Override
	public Ami setUpdated(final DateTime updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public List<Savepoint> getSavepoints() {
		return savepoints;
	}

	public Ami setSavepoints(final List<Savepoint> savepoints) {
		this.savepoints = savepoints;
		return this;
	}

	@Override
	public String getLastSavepointUuid() {
		// Reads the tail of the created-ascending list, so it yields the newest savepoint's uuid.
		// With savepoints created at t1 < t2 < t3 it returns t3's uuid, and null when the list is
		// null or empty.
		return savepoints != null && savepoints.size() != 0 ? savepoints.get(savepoints.size() - 1).getUuid() : null;
	}

	@Override
	public Savepoint getLastSavepoint() {
		return savepoints != null && savepoints.size() != 0 ? savepoints.get(savepoints.size() - 1) : null;
	}

	@Override
	public String getLastSavepointHasRootDiskUuid() {
		// Walks from newest to oldest and stops at the first savepoint with a root disk. For [A
		// root, B no root, C no root] it returns A's uuid, and null if none has one.
		if (savepoints != null && savepoints.size() > 0) {
			for (int i = savepoints.size() - 1; i >= 0; i--) {
				final Savepoint savepoint = savepoints.get(i);
				if (savepoint.hasRootDisk()) {
					return savepoint.getUuid();
				}
			}
		}
		return null;
	}

	@Override
	public Savepoint getLastSavepointHasRootDisk() {
		// Same backwards search as getLastSavepointHasRootDiskUuid, but returns the savepoint
		// itself.
		if (savepoints != null && savepoints.size() > 0) {
			for (int i = savepoints.size() - 1; i >= 0; i--) {
				final Savepoint savepoint = savepoints.get(i);
				if (savepoint.hasRootDisk()) {
					return savepoint;
				}
			}
		}
		return null;
	}

	@Override
	public CommonConstants.HvType getHvType() {
		return CommonConstants.HvType.AWS;
	}

	@Override
	public VirtualHost getHost() {
		return null;
	}

	@Override
	public List<? extends VmVirtualDisk> getVirtualDisks() {
		return Collections.emptyList();
	}

	@Override
	public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
		// Returns null rather than an empty list, unlike the other collection getters here, so
		// callers must check for null.
		return null;
	}

	@Override
	public List<? extends VmVirtualNic> getVirtualNics() {
		return Collections.emptyList();
	}

	@Override
	public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
		return Collections.emptySet();
	}

	@Override
	public String getPluginIdentifier() {
		// The AWS image id serves as the plugin-side identifier.
		return getAmiId();
	}

	@Override
	public Long getCapacityKb() {
		// Sums disk capacities of the newest savepoint only, not of every savepoint. Disks of
		// 1048576 and 2097152 KB give 3145728; with no savepoints the result is 0.
		long size = 0;
		final Savepoint sp = getLastSavepoint();
		if (sp != null) {
			for (final Disk disk : sp.getVirtualDisks()) {
				size += disk.getCapacityInKb();
			}
		}
		return size;
	}

	@Override
	public Long getAllocatedKb() {
		// Reports the NO_DATA sentinel, widened to long, instead of a measured allocation.
		return (long) CommonConstants.NO_DATA;
	}

	@Override
	public VmSummaryProvider.POWER_STATE getPowerState() {
		// Fixed UNKNOWN, which in turn makes isPoweredOn return false.
		return VmSummaryProvider.POWER_STATE.UNKNOWN;
	}

	@Override
	public Collection<String> getStorages() {
		return Collections.emptyList();
	}

	@Override
	public Collection<String> getNetworks() {
		return Collections.emptyList();
	}

	@Override
	public String getSubType() {
		return null;
	}

	@Override
	public Hierarchical getParent() {
		return region;
	}

	@Override
	public boolean isAccessible() {
		// Requires both this entity's own condition to be normal and the parent region to be
		// accessible. A null condition or region throws.
		return condition.isNormal() && getParent().isAccessible();
	}

	@Override
	public CONDITION getCondition() {
		return condition;
	}

	@Override
	public void setCondition(final CONDITION condition) {
		this.condition = condition;
	}

	@Override
	public AwsDiscoveryItem getDiscoveryItem() {
		// Borrows the region's discovery item, loading the lazy region if needed.
		return getRegion().getDiscoveryItem();
	}

	@Override
	public boolean hasRootDisk() {
		// Unlike getLastSavepointHasRootDisk, this checks every savepoint and returns true if any
		// one has a root disk, whatever its age.
		boolean hasRootDisk = false;
		if (savepoints != null) {
			for (Savepoint savepoint : savepoints) {
				if (savepoint.hasRootDisk()) {
					hasRootDisk = true;
					break;
				}
			}
		}
		return hasRootDisk;
	}

	@Override
	public boolean supportsRootDisk() {
		return true;
	}

	@Override
	public List<String> getIpAddresses() {
		return Collections.emptyList();
	}

	@Override
	public REPLICATION_STATE getReplicationState() {
		if (replicationState == null)
			return REPLICATION_STATE.UNKNOWN;
		return replicationState;
	}

	@Override
	public void setReplicationState(final REPLICATION_STATE replicationState) {
		this.replicationState = replicationState;
	}

	public OriginalInfo getOriginalInfo() {
		return originalInfo;
	}

	public Ami setOriginalInfo(OriginalInfo originalInfo) {
		this.originalInfo = originalInfo;
		return this;
	}

	public String getFailoverTargetVid() {
		return failoverTargetVid;
	}

	public void setFailoverTargetVid(final String failoverTargetVid) {
		this.failoverTargetVid = failoverTargetVid;
	}

	@Override
	public boolean isReplica() {
		return true;
	}

	public Long getSize() {
		return size;
	}

	public Ami setSize(final Long size) {
		this.size = size;
		return this;
	}

	@Override
	public boolean isPoweredOn() {
		// Since getPowerState returns UNKNOWN, this comparison yields false for every Ami.
		return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
	}

	@Override
	public boolean supportsCbt() {
		return false;
	}

	@Override
	public Boolean getCbtEnabled() {
		return false;
	}

	@Override
	public String toString() {
		// Reads only plain columns, not the lazy region, savepoints or originalInfo, so printing
		// does not load any association.
		return "Ami{" +
				"name='" + name + '\'' +
				", uuid='" + uuid + '\'' +
				", amiId='" + amiId + '\'' +
				'}';
	}
}
