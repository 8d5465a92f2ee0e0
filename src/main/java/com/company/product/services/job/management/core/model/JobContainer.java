/*
 * Persists one source entry of a job as a row of JobSourceInfos, with its ordered list of target
 * vids in a side table, and exposes it through the SourceContainer interface with chainable
 * setters. Only id, position, source vid, target vids, target path, instance type and the EC2
 * Classic flag are stored. The interface's other target accessors read null and drop what they are
 * given. The owning job is a lazy, read-only link on JobId.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "JobSourceInfos")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class JobContainer implements SourceContainer {

	/**
	 * Matches the name of the job field below, for code that refers to that association by
	 * property name.
	 */
	public static final String JOB_FIELD = "job";

	/**
	 * Assigned by the database through an identity column on insert, so it stays null until the
	 * entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Loaded lazily and marked neither insertable nor updatable, so assigning it would not change
	 * the stored JobId; this field is only read.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "JobId", insertable = false, updatable = false)
	private Job job;

	/**
	 * Declared non-null in the mapping, so it has to be set before the row is saved; the boxed
	 * type lets it stay null until then.
	 */
	@Basic
	@Column(name = "Position", nullable = false)
	private Integer position;

	@Basic
	@Column(name = "SourceVid", nullable = false)
	private String sourceVid;

	/**
	 * Kept in JobSourceLuToTargets keyed by JobSourceLuId; TargetVid_Order holds each element's
	 * index, so the list comes back in the order it was saved, duplicates included.
	 */
	@ElementCollection
	@CollectionTable(name = "JobSourceLuToTargets", joinColumns = @JoinColumn(name = "JobSourceLuId"))
	@Column(name = "TargetVid")
	@OrderColumn(name = "TargetVid_Order")
	private List<String> targetVid;

	@Basic
	@Column(name = "TargetPath", nullable = true)
	private String targetPath;

	//concrete instance type chosen for a given job object
	@Basic
	@Column(name = "TargetInstanceType", nullable = true)
	private String targetInstanceType;

	/**
	 * Boxed and nullable, so it has three states; callers that unbox a null value get a
	 * NullPointerException.
	 */
	@Basic
	@Column(name = "LaunchIntoEc2Classic", nullable = true)
	private Boolean launchIntoEc2Classic;

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * The source vid doubles as the display name, so the name changes only through setSourceVid.
	 */
	@Override
	public String getName() {
		return sourceVid;
	}

	public SourceContainer setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public Integer getPosition() {
		return position;
	}

	@Override
	public SourceContainer setPosition(Integer position) {
		this.position = position;
		return this;
	}

	@Override
	public String getSourceVid() {
		return sourceVid;
	}

	@Override
	public SourceContainer setSourceVid(String sourceVid) {
		this.sourceVid = sourceVid;
		return this;
	}

	/**
	 * Returns the entity's own list, so changes made to it change what is saved.
	 */
	@Override
	public List<String> getTargetVid() {
		return targetVid;
	}

	@Override
	public SourceContainer setTargetVid(List<String> targetVid) {
		this.targetVid = targetVid;
		return this;
	}

	@Override
	public String getTargetInstanceType() {
		return targetInstanceType;
	}

	@Override
	public SourceContainer setTargetInstanceType(String targetInstanceType) {
		this.targetInstanceType = targetInstanceType;

		return this;
	}

	@Override
	public Boolean getLaunchIntoEc2Classic() {
		return launchIntoEc2Classic;
	}

	@Override
	public SourceContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic) {
		this.launchIntoEc2Classic = launchIntoEc2Classic;
		return this;
	}

	@Override
	public String getTargetPath() {
		return targetPath;
	}

	@Override
	public SourceContainer setTargetPath(String targetPath) {
		this.targetPath = targetPath;
		return this;
	}

	/**
	 * This and the target accessors below have no column here: each getter returns null and each
	 * setter discards its argument.
	 */
	@Override
	public String getTargetStorageVid() {
		return null;
	}

	@Override
	public SourceContainer setTargetStorageVid(String targetStorageVid) {
		return null;
	}

	@Override
	public String getTargetVmFolderVid() {
		return null;
	}

	@Override
	public SourceContainer setTargetVmFolderVid(String targetVmFolderVid) {
		return this;
	}

	@Override
	public String getTargetLuVid() {
		return null;
	}

	@Override
	public SourceContainer setTargetLuVid(String targetLuVid) {
		return null;
	}

	@Override
	public String getTargetVpcVid() {
		return null;
	}

	@Override
	public SourceContainer setTargetVpcVid(String targetVpcVid) {
		return null;
	}

	@Override
	public String getTargetSubnetVid() {
		return null;
	}

	@Override
	public SourceContainer setTargetSubnetVid(String targetSubnetVid) {
		return null;
	}

	@Override
	public String getTargetAvailabilityZoneVid() {
		return null;
	}

	@Override
	public SourceContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid) {
		return null;
	}

	@Override
	public String getTargetSecurityGroupVids() {
		return null;
	}

	@Override
	public SourceContainer setTargetSecurityGroupVids(String targetSecurityGroupVids) {
		return null;
	}

	@Override
	public String getTargetKeyPairVid() {
		return null;
	}

	@Override
	public SourceContainer setTargetKeyPairVid(String targetKeyPairVid) {
		return null;
	}

	@Override
	public String getTargetInstanceAccessType() {
		return null;
	}

	@Override
	public SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType) {
		return null;
	}

	public Job getJob() {
		return job;
	}

	/**
	 * Leaves out job and targetVid, so printing does not load the lazy association or the element
	 * collection.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("JobContainer{");
		sb.append("id=").append(id);
		sb.append(", position=").append(position);
		sb.append(", sourceVid='").append(sourceVid).append('\'');
		sb.append(", targetPath='").append(targetPath).append('\'');
		sb.append(", targetInstanceType='").append(targetInstanceType).append('\'');
		sb.append(", launchIntoEc2Classic=").append(launchIntoEc2Classic);
		sb.append('}');
		return sb.toString();
	}

}
