/*
 * JPA entity, stored in aws_AvailabilityZones with field access and a read-write second-level
 * cache, that records a zone's name, uuid, free-form state string and timestamps under a Region.
 * It keeps no condition of its own. Its parent, accessibility, condition and discovery item are
 * all read through the lazily loaded region, and attempts to set a condition throw
 * FeatureNotSupportedException. Setters return this so calls can be chained.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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

@Entity
@Table(name = "aws_AvailabilityZones")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class  AvailabilityZone implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AwsDiscoveryItem> {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	/**
	 * Stored as a plain string with no enum or validation, so any value is accepted.
	 */
	@Basic
	@Column(name = "State", nullable = false)
	private String state;

	/**
	 * Lazy and non-null. Every Hierarchical and DiscoveryItemAware method below goes through it,
	 * so an unset region makes them throw.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RegionId", nullable = false)
	private Region region;

	/**
	 * Both timestamps are persisted as epoch milliseconds through the named custom Hibernate type.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Override
	public Long getId() {
		return id;
	}

	public AvailabilityZone setId(final Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public AvailabilityZone setUuid(final String uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public AvailabilityZone setName(final String name) {
		this.name = name;
		return this;
	}

	public String getState() {
		return state;
	}

	public AvailabilityZone setState(final String state) {
		this.state = state;
		return this;
	}

	public Region getRegion() {
		return region;
	}

	public AvailabilityZone setRegion(final Region region) {
		this.region = region;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public AvailabilityZone setAdded(final DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public AvailabilityZone setUpdated(final DateTime updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public Hierarchical getParent() {
		return region;
	}

	@Override
	public boolean isAccessible() {
		// Has no state of its own to check, so the zone is accessible exactly when its region is.
		return getParent().isAccessible();
	}

	@Override
	public CONDITION getCondition() {
		// Condition comes from the region, so there is nothing for this entity to persist.
		return getParent().getCondition();
	}

	@Override
	public void setCondition(final CONDITION condition) {
		// Throws because the condition belongs to the region; change it there instead.
		throw new FeatureNotSupportedException();
	}

	@Override
	public AwsDiscoveryItem getDiscoveryItem() {
		// Loads the lazy region if needed to reach its discovery item.
		return getRegion().getDiscoveryItem();
	}

	@Override
	public String toString() {
		// Prints only name and uuid, so it does not load the lazy region.
		return "AvailabilityZone{" +
				"name='" + name + '\'' +
				", uuid='" + uuid + '\'' +
				'}';
	}
}
