/*
 * JPA entity for a tape media pool, stored in the TapeMediaPools table and usable as a backup
 * storage target. It keeps a name, a description, the auto-add flag, an optional default offline
 * location, and added and updated times that a custom Hibernate type stores as millisecond longs.
 * The status methods from the target interface are fixed: condition is always NORMAL, state is
 * always OK, and setting the condition throws. equals and hashCode rest on the database id alone.
 */
package com.company.product.services.tape.pool.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.location.core.model.TapeLocation;

import java.util.Objects;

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
@Table(name = "TapeMediaPools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeMediaPool implements TargetTapeBackupStorage {

	/**
	 * Holds the field name rather than the column name, because the service uses it for attribute
	 * queries, so it must match the defaultOfflineLocation field below.
	 */
	public static final String LOCATION_FIELD = "defaultOfflineLocation";

	/**
	 * The database generates the id on insert, so it is null until the entity is first saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Description", nullable = true)
	private String description;

	/**
	 * The column is not nullable, yet the getter still turns a null field value into false.
	 */
	@Basic
	@Column(name = "AutoAddFreeTapes", nullable = false)
	private Boolean autoAddFreeTapes;

	/**
	 * Eagerly fetched, so the location loads together with the pool; the join column allows a pool
	 * with no location.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "TapeLocationId", nullable = true)
	private TapeLocation defaultOfflineLocation;

	/**
	 * Set once by the service on create and left unchanged by update.
	 */
	@Column(name = "Added", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	/**
	 * Nullable, unlike Added; the service sets it on every create and update.
	 */
	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * A pool has no parent in the hierarchy.
	 */
	@Override
	public Hierarchical getParent() { return null; }

	@Override
	public CONDITION getCondition() { return CONDITION.NORMAL; }

	/**
	 * Condition is fixed, so any attempt to set it fails with FeatureNotSupportedException.
	 */
	@Override
	public void setCondition(CONDITION condition) { throw new FeatureNotSupportedException(); }

	@Override
	public Stateful.STATE getState() { return Stateful.STATE.OK; }

	@Override
	public Long getId() { return id; }
	public TapeMediaPool setId(Long id) { this.id = id; return this; }

	@Override
	public String getName() { return name; }
	public TapeMediaPool setName(String name) { this.name = name; return this; }

	public String getDescription() { return description; }
	public TapeMediaPool setDescription(String description) { this.description = description; return this; }

	/**
	 * Reads a null flag as false; for example, a new pool returns false until setAutoAddFreeTapes
	 * is called.
	 */
	public Boolean getAutoAddFreeTapes() { return autoAddFreeTapes == null ? false : autoAddFreeTapes; }
	public TapeMediaPool setAutoAddFreeTapes(Boolean autoAddFreeTapes) { this.autoAddFreeTapes = autoAddFreeTapes; return this; }

	public TapeLocation getDefaultOfflineLocation() { return defaultOfflineLocation; }
	public TapeMediaPool setDefaultOfflineLocation(TapeLocation defaultOfflineLocation) { this.defaultOfflineLocation = defaultOfflineLocation; return this; }

	public DateTime getAdded() { return added; }
	public TapeMediaPool setAdded(DateTime added) { this.added = added; return this; }

	@Override
	public DateTime getUpdated() { return updated; }
	public TapeMediaPool setUpdated(DateTime updated) { this.updated = updated; return this; }

	/**
	 * Both the type name here and the location name below return null for a pool.
	 */
	@Override
	public String getTypeName() { return null; }

	@Override
	public String getLocationName() { return null; }
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same class, so an instance of a subclass never equals a pool that has
		// the same id.
		if (o == null || getClass() != o.getClass()) return false;
		TapeMediaPool that = (TapeMediaPool) o;
		// Objects.equals treats two null ids as equal, so two pools that are both unsaved compare
		// equal.
		return Objects.equals(id, that.id);
	}

	@Override
	public int hashCode() {

		// The hash uses only the id, which keeps it consistent with equals.
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		// Embeds the loaded location's own toString output.
		return "TapeMediaPool{" +
				"id=" + id +
				", name='" + name + '\'' +
				", description='" + description + '\'' +
				", autoAddFreeTapes=" + autoAddFreeTapes +
				", defaultOfflineLocation=" + defaultOfflineLocation +
				", added=" + added +
				", updated=" + updated +
				'}';
	}
}
