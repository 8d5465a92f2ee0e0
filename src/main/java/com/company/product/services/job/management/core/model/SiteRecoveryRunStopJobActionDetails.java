/*
 * Persists a stop-job action as links to the Job entities it targets. The links live in join table
 * SiteRecoveryRunStopJobActionDetailsJobs, whose Id column refers back to this row.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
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
import javax.persistence.Table;

@Entity
@Table(name = "SiteRecoveryRunStopJobActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryRunStopJobActionDetails implements Identifiable
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Only DETACH cascades, so saving this entity writes the join rows but not the jobs
	 * themselves, which must already exist. The list loads eagerly with its owner.
	 */
	@ManyToMany(cascade = CascadeType.DETACH, fetch = FetchType.EAGER)
	@JoinTable(name = "SiteRecoveryRunStopJobActionDetailsJobs", joinColumns = @JoinColumn(name = "Id"))
	private List<Job> jobs;

	@Override
	public Long getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		// No name is kept for this entity, so the Identifiable name is always null.
		return null;
	}

	public SiteRecoveryRunStopJobActionDetails setId(Long id)
	{
		this.id = id;
		return this;
	}

	public List<Job> getJobs()
	{
		return jobs;
	}

	public SiteRecoveryRunStopJobActionDetails setJobs(List<Job> jobs)
	{
		this.jobs = jobs;
		return this;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("SiteRecoveryRunStopJobActionDetails").append("{\n id=").append(id);
		sb.append('}');
		return sb.toString();
	}
}
