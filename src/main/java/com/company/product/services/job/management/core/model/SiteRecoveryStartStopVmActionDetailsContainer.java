/*
 * Persists one container that a start/stop-VM action applies to, identified by its source VID and
 * an ordering position, and fills the SourceContainer role. Only id, position and sourceVid are
 * stored, and every target-related accessor of the interface is answered with null or ignored. The
 * row belongs to a SiteRecoveryStartStopVmActionDetails through a foreign key that the parent's
 * one-to-many mapping writes. Entities are kept in Hibernate's second-level cache with read-write
 * concurrency.
 */
package com.company.product.services.job.management.core.model;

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

@Entity
@Table(name = "SiteRecoveryStartStopVmActionDetailsContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SiteRecoveryStartStopVmActionDetailsContainer implements SourceContainer
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Required by the column, so a position must be set before the container is saved.
	 */
	@Basic
	@Column(name = "Position", nullable = false)
	private Integer position;

	/**
	 * Required, and also returned as the container's name.
	 */
	@Basic
	@Column(name = "SourceVid", nullable = false)
	private String sourceVid;

	/**
	 * Read-only view of the owning action: insertable and updatable are false because the parent's
	 * join column on its one-to-many list already writes this foreign key, so setting this field
	 * alone does not move the row to another parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", insertable = false, updatable = false)
	private SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails;


	@Override
	public Long getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		// The source VID serves as the name, so a null sourceVid gives a null name.
		return sourceVid;
	}

	public SiteRecoveryStartStopVmActionDetailsContainer setId(Long id)
	{
		this.id = id;
		return this;
	}

	@Override
	public Integer getPosition()
	{
		return position;
	}

	@Override
	public SiteRecoveryStartStopVmActionDetailsContainer setPosition(Integer position)
	{
		this.position = position;
		return this;
	}

	@Override
	public String getSourceVid()
	{
		return sourceVid;
	}

	@Override
	public SiteRecoveryStartStopVmActionDetailsContainer setSourceVid(String sourceVid)
	{
		this.sourceVid = sourceVid;
		return this;
	}

	// Target settings are not stored for this container; the accessors below are no-ops.
	@Override
	public List<String> getTargetVid()
	{
		return null;
	}

	/**
	 * Declared to return SourceContainer rather than this class, unlike the position and source
	 * setters, so a chain continued after it sees only interface methods.
	 */
	@Override
	public SourceContainer setTargetVid(List<String> targetVid)
	{
		return this;
	}

	@Override
	public String getTargetInstanceType()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetInstanceType(String targetInstanceType)
	{
		return this;
	}

	@Override
	public Boolean getLaunchIntoEc2Classic()
	{
		return null;
	}

	@Override
	public SourceContainer setLaunchIntoEc2Classic(Boolean launchIntoEc2Classic)
	{
		return this;
	}

	@Override
	public String getTargetPath()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetPath(String targetPath)
	{
		return this;
	}

	@Override
	public String getTargetStorageVid()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetStorageVid(String targetStorageVid)
	{
		return this;
	}

	@Override
	public String getTargetVmFolderVid()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetVmFolderVid(String targetVmFolderVid)
	{
		return this;
	}

	@Override
	public String getTargetLuVid()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetLuVid(String targetLuVid)
	{
		return this;
	}

	@Override
	public String getTargetVpcVid()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetVpcVid(String targetVpcVid)
	{
		return this;
	}

	@Override
	public String getTargetSubnetVid()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetSubnetVid(String targetSubnetVid)
	{
		return this;
	}

	@Override
	public String getTargetAvailabilityZoneVid()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetAvailabilityZoneVid(String targetAvailabilityZoneVid)
	{
		return this;
	}

	@Override
	public String getTargetSecurityGroupVids()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetSecurityGroupVids(String targetSecurityGroupVids)
	{
		return this;
	}

	@Override
	public String getTargetKeyPairVid()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetKeyPairVid(String targetKeyPairVid)
	{
		return this;
	}

	@Override
	public String getTargetInstanceAccessType()
	{
		return null;
	}

	@Override
	public SourceContainer setTargetInstanceAccessType(String targetInstanceAccessType)
	{
		return this;
	}

	/**
	 * Loads lazily, so reading it outside an open session can fail; toString never touches it.
	 */
	public SiteRecoveryStartStopVmActionDetails getSiteRecoveryStartStopVmActionDetails()
	{
		return siteRecoveryStartStopVmActionDetails;
	}

	public SiteRecoveryStartStopVmActionDetailsContainer setSiteRecoveryStartStopVmActionDetails(SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails)
	{
		this.siteRecoveryStartStopVmActionDetails = siteRecoveryStartStopVmActionDetails;
		return this;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		// For id 5, position 0 and sourceVid vm-1, this yields
		// SiteRecoveryStartStopVmActionDetailsContainer{id=5, position=0, sourceVid='vm-1'}; the
		// owner is left out.
		sb.append("SiteRecoveryStartStopVmActionDetailsContainer{");
		sb.append("id=").append(id);
		sb.append(", position=").append(position);
		sb.append(", sourceVid='").append(sourceVid).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
