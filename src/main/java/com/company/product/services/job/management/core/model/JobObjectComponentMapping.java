/*
 * Persists how one component of a job object, a virtual disk or NIC, maps from its source to a
 * target, as a row of JobObjectComponentMappings behind the ComponentMapping interface. Most
 * settings come in pairs, a value and its Current counterpart: target, target vid, type,
 * availability zone, security groups and primary IP. Setters return the entity for chaining, some
 * with the narrower JobObjectComponentMapping type. setSourceComponent fills the source identifier
 * from a disk or NIC object.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;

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

@Entity
@Table(name = "JobObjectComponentMappings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobObjectComponentMapping implements ComponentMapping {

	/**
	 * Filled by the database identity column on insert, so it is null before the entity is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Lazy and neither insertable nor updatable, so JobObjectId is only read through this field,
	 * and no setter is offered.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "JobObjectId", insertable = false, updatable = false)
	private JobObject jobObject;

	/**
	 * Nullable, as are the other string columns; among the value columns, only type and
	 * typeCurrent must be present.
	 */
	@Basic
	@Column(name = "SourceVid", nullable = true)
	private String sourceVid;

	@Basic
	@Column(name = "SourceIdentifier", nullable = true)
	private String sourceIdentifier;

	@Basic
	@Column(name = "TargetVid", nullable = true)
	private String targetVid;

	/**
	 * Paired with targetVid, as each Current field below is with its plain counterpart; this class
	 * never copies one into the other.
	 */
	@Basic
	@Column(name = "TargetCurrentVid", nullable = true)
	private String targetCurrentVid;


	@Basic
	@Column(name = "Target", nullable = true)
	private String target;

	@Basic
	@Column(name = "TargetCurrent", nullable = true)
	private String targetCurrent;

	@Basic
	@Column(name = "Type", nullable = false)
	private ComponentMapping.MAPPING_TYPE type;

	@Basic
	@Column(name = "TypeCurrent", nullable = false)
	private ComponentMapping.MAPPING_TYPE typeCurrent;

	@Basic
	@Column(name = "AvailabilityZoneVid", nullable = true)
	private String availabilityZoneVid;

	@Basic
	@Column(name = "AvailabilityZoneCurrentVid", nullable = true)
	private String availabilityZoneCurrentVid;

	/**
	 * Several security groups share this single string column; this class stores and returns the
	 * string unparsed.
	 */
	@Basic
	@Column(name = "SecurityGroupVids", nullable = true)
	private String securityGroupVids;

	@Basic
	@Column(name = "SecurityGroupCurrentVids", nullable = true)
	private String securityGroupCurrentVids;

	@Basic
	@Column(name = "PrimaryIp", nullable = true)
	private String primaryIp;

	@Basic
	@Column(name = "PrimaryIpCurrent", nullable = true)
	private String primaryIpCurrent;

	/**
	 * Also stored by ordinal, but nullable, so it may stay null.
	 */
	@Basic
	@Column(name = "DiskControllerType", nullable = true)
	private ComponentMapping.DISK_CONTROLLER_TYPE diskControllerType;

	@Basic
	@Column(name = "TargetNetworkVid", nullable = true)
	private String targetNetworkVid;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public ComponentMapping setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getSourceVid() {
		return sourceVid;
	}

	@Override
	public ComponentMapping setSourceVid(String sourceVid) {
		this.sourceVid = sourceVid;
		return this;
	}

	@Override
	public String getTargetVid() {
		return targetVid;
	}

	@Override
	public ComponentMapping setTargetVid(String targetVid) {
		this.targetVid = targetVid;
		return this;
	}

	@Override
	public String getTargetCurrentVid() {
		return targetCurrentVid;
	}

	@Override
	public ComponentMapping setTargetCurrentVid(String targetCurrentVid) {
		this.targetCurrentVid = targetCurrentVid;
		return this;
	}

	@Override
	public ComponentMapping.MAPPING_TYPE getType() {
		return type;
	}

	@Override
	public ComponentMapping setType(ComponentMapping.MAPPING_TYPE type) {
		this.type = type;
		return this;
	}

	@Override
	public ComponentMapping.MAPPING_TYPE getTypeCurrent() {
		return typeCurrent;
	}

	@Override
	public ComponentMapping setTypeCurrent(ComponentMapping.MAPPING_TYPE typeCurrent) {
		this.typeCurrent = typeCurrent;
		return this;
	}

	@Override
	public String getTarget() {
		return target;
	}

	@Override
	public ComponentMapping setTarget(String target) {
		this.target = target;
		return this;
	}

	@Override
	public String getTargetCurrent() {
		return targetCurrent;
	}

	@Override
	public ComponentMapping setTargetCurrent(String targetCurrent) {
		this.targetCurrent = targetCurrent;
		return this;
	}

	@Override
	public String getSourceIdentifier() {
		return sourceIdentifier;
	}

	/**
	 * Returns the concrete type, so a caller holding a JobObjectComponentMapping keeps that type
	 * when chaining.
	 */
	@Override
	public JobObjectComponentMapping setSourceIdentifier(String sourceIdentifier) {
		this.sourceIdentifier = sourceIdentifier;
		return this;
	}

	@Override
	public String getAvailabilityZoneVid() {
		return availabilityZoneVid;
	}

	@Override
	public JobObjectComponentMapping setAvailabilityZoneVid(String availabilityZoneVid) {
		this.availabilityZoneVid = availabilityZoneVid;
		return this;
	}

	@Override
	public String getSecurityGroupVids() {
		return securityGroupVids;
	}

	@Override
	public JobObjectComponentMapping setSecurityGroupVids(String securityGroupVids) {
		this.securityGroupVids = securityGroupVids;
		return this;
	}

	@Override
	public String getPrimaryIp() {
		return primaryIp;
	}

	@Override
	public JobObjectComponentMapping setPrimaryIp(String primaryIp) {
		this.primaryIp = primaryIp;
		return this;
	}

	@Override
	public String getAvailabilityZoneCurrentVid() {
		return availabilityZoneCurrentVid;
	}

	@Override
	public JobObjectComponentMapping setAvailabilityZoneCurrentVid(String availabilityZoneCurrentVid) {
		this.availabilityZoneCurrentVid = availabilityZoneCurrentVid;
		return this;
	}

	@Override
	public String getSecurityGroupCurrentVids() {
		return securityGroupCurrentVids;
	}

	@Override
	public JobObjectComponentMapping setSecurityGroupCurrentVids(String securityGroupCurrentVids) {
		this.securityGroupCurrentVids = securityGroupCurrentVids;
		return this;
	}

	@Override
	public String getPrimaryIpCurrent() {
		return primaryIpCurrent;
	}

	@Override
	public JobObjectComponentMapping setPrimaryIpCurrent(final String primaryIpCurrent) {
		this.primaryIpCurrent = primaryIpCurrent;
		return this;
	}

	@Override
	public ComponentMapping.DISK_CONTROLLER_TYPE getDiskControllerType() {
		return diskControllerType;
	}

	@Override
	public ComponentMapping setDiskControllerType(ComponentMapping.DISK_CONTROLLER_TYPE diskControllerType) {
		this.diskControllerType = diskControllerType;
		return this;
	}

	/**
	 * Chooses the identifier by runtime type: a VmVirtualDisk gives its disk identifier, and a
	 * VmVirtualNic gives its NIC identifier. Any other component, or null, fails both instanceof
	 * checks and leaves sourceIdentifier as it was. sourceVid is not touched in either case.
	 */
	@Override
	public ComponentMapping setSourceComponent(Identifiable component) {
		if (component instanceof VmVirtualDisk) {
			this.setSourceIdentifier(((VmVirtualDisk) component).getDiskIdentifier());
		} else if (component instanceof VmVirtualNic) {
			this.setSourceIdentifier(((VmVirtualNic) component).getNicIdentifier());
		}

		return this;
	}

	@Override
	public String getTargetNetworkVid() {
		return targetNetworkVid;
	}

	@Override
	public JobObjectComponentMapping setTargetNetworkVid(String targetNetworkVid) {
		this.targetNetworkVid = targetNetworkVid;
		return this;
	}
}
