/*
 * Persists a start/stop-VM action as the source objects and containers it applies to, an optional
 * policy rule group and a list of excluded VIDs. It fills the HasSourceObjects,
 * HasSourceContainers and HasPolicyRuleGroup roles, so shared code can build and read these parts
 * through those interfaces. The child collections and the rule group are owned by this row and are
 * saved or deleted with it.
 */
package com.company.product.services.job.management.core.model;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.OrderBy;

@Entity
@Table(name = "SiteRecoveryStartStopVmActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryStartStopVmActionDetails implements HasSourceObjects, HasSourceContainers, HasPolicyRuleGroup
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Both child lists load lazily, so reading them needs an open persistence session. With
	 * orphanRemoval, removing an element deletes its row, and the child's foreign key column is
	 * filled from this side.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = false)
	@OrderBy(clause = "id ASC")
	private List<SiteRecoveryStartStopVmActionDetailsObject> objects;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = false)
	@OrderBy(clause = "id ASC")
	private List<SiteRecoveryStartStopVmActionDetailsContainer> containers;

	/**
	 * Optional; cascade ALL saves and deletes the rule group together with this entity.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "PolicyRuleGroupId", nullable = true)
	private PolicyRuleGroup policyRuleGroup;

	/**
	 * Plain strings stored in their own collection table, keyed by this entity's id. They have no
	 * identity of their own, so they are written and removed along with the owner.
	 */
	@ElementCollection
	@CollectionTable(name = "SiteRecoveryStartStopVmActionDetailsExcludedVid", joinColumns = @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId"))
	@Column(name = "ExcludedVid")
	private List<String> excludedVid;

	public Long getId()
	{
		return id;
	}

	public SiteRecoveryStartStopVmActionDetails setId(Long id)
	{
		this.id = id;
		return this;
	}

	@Override
	public List<SiteRecoveryStartStopVmActionDetailsObject> getObjects()
	{
		return objects;
	}

	public SiteRecoveryStartStopVmActionDetails setObjects(List<SiteRecoveryStartStopVmActionDetailsObject> objects)
	{
		this.objects = objects;
		return this;
	}

	@Override
	public void addSourceObject(SourceObject sourceObject)
	{
		// Requires objects to be non-null and the argument to be a
		// SiteRecoveryStartStopVmActionDetailsObject; otherwise the cast throws
		// ClassCastException.
		this.objects.add((SiteRecoveryStartStopVmActionDetailsObject) sourceObject);
	}

	@Override
	public SourceObject createNewSourceObject()
	{
		// Returns a new object that is not yet in the list; pass it to addSourceObject to attach
		// it.
		return new SiteRecoveryStartStopVmActionDetailsObject();
	}

	@Override
	public List<SiteRecoveryStartStopVmActionDetailsContainer> getContainers()
	{
		return containers;
	}

	public SiteRecoveryStartStopVmActionDetails setContainers(List<SiteRecoveryStartStopVmActionDetailsContainer> containers)
	{
		this.containers = containers;
		return this;
	}

	@Override
	public PolicyRuleGroup getPolicyRuleGroup()
	{
		return policyRuleGroup;
	}

	public SiteRecoveryStartStopVmActionDetails setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup)
	{
		this.policyRuleGroup = policyRuleGroup;
		return this;
	}

	public List<String> getExcludedVid()
	{
		return excludedVid;
	}

	public SiteRecoveryStartStopVmActionDetails setExcludedVid(List<String> excludedVid)
	{
		this.excludedVid = excludedVid;
		return this;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("SiteRecoveryStartStopVmActionDetails").append("{\n id=").append(id);
		sb.append('}');
		return sb.toString();
	}
}
