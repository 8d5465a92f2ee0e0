/*
 * Persists one region of a Wasabi account, tied many-to-one to its WasabiDiscoveryItem, with its
 * own stored condition and timestamps. The discovery item doubles as the hierarchical parent, so a
 * region's accessibility depends on both its own condition and the item's.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
import org.joda.time.DateTime;

/**
 * Persistent region of a Wasabi account. The uuid is the AWS region id, e.g. "us-east-1", unique
 * only within one discovery item.
 */
@Entity
@Table(name = "wasabi_Regions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WasabiRegion implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<WasabiDiscoveryItem> {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	/**
	 * Set directly through setCondition, unlike the discovery item's condition, which is derived.
	 */
	@Basic
	@Column(name = "Condition", nullable = false)
	private CONDITION condition;

	/**
	 * Loaded eagerly and required, so getParent and isAccessible can reach the item once the
	 * region is loaded.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "DiscoveryItemId", nullable = false)
	private WasabiDiscoveryItem discoveryItem;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Override
	public Hierarchical getParent() {
		// The owning discovery item is the parent and reports no parent itself, so the hierarchy
		// is two levels deep.
		return discoveryItem;
	}

	@Override
	public boolean isAccessible() {
		// Example: a NORMAL region under an item whose state is ERROR is not accessible. Both
		// condition and discoveryItem must be set before this is called.
		return condition.isNormal() && getParent().isAccessible();
	}

	@Override
	public CONDITION getCondition() {
		return condition;
	}

	@Override
	public void setCondition(final CONDITION condition) {
		// Stored as given; the Condition column is NOT NULL.
		this.condition = condition;
	}

	@Override
	public WasabiDiscoveryItem getDiscoveryItem() {
		return discoveryItem;
	}

	public WasabiRegion setDiscoveryItem(final WasabiDiscoveryItem discoveryItem) {
		// This reference is the only link, since WasabiDiscoveryItem holds no list of its regions.
		this.discoveryItem = discoveryItem;
		return this;
	}

	@Override
	public Long getId() {
		return id;
	}

	public WasabiRegion setId(final Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public WasabiRegion setUuid(final String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public WasabiRegion setName(final String name) {
		this.name = name;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public WasabiRegion setAdded(final DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public WasabiRegion setUpdated(final DateTime updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public String toString() {
		// Shows only name and uuid. Id and discovery item are left out, so regions with the same
		// uuid under different items print alike.
		return "WasabiRegion{" +
				"name='" + name + '\'' +
				", uuid='" + uuid + '\'' +
				'}';
	}
}
