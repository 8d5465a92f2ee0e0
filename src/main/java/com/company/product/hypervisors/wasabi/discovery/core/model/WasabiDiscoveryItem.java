/*
 * Persists one Wasabi account: its name, type, access keys and selected regions, each paired with
 * a Previous copy. It also holds timestamps, a modification lock flag and a cascaded state record.
 * An edit sets the current fields, and areCriticalChanges and isCredentialChanges compare them to
 * the Previous copies. Then applyEditChanges accepts the edit or rollbackEditChanges discards it.
 * Accessibility and condition are derived from the state record rather than stored.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Entity of a discovered Wasabi account. The Previous fields hold the last applied values:
 * applyEditChanges copies into them and rollbackEditChanges copies back.
 */
@Entity
@Table(name = "wasabi_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class WasabiDiscoveryItem implements DiscoveryItem {

	/**
	 * The storage service the account belongs to; it decides the endpoints.
	 */
	public enum TYPE {
		WASABI
	}

	/**
	 * Generated by the database on insert, so it stays null until the entity is first persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	/**
	 * The Previous fields have no setters, so applyEditChanges is the only shown way to fill these
	 * NOT NULL columns before a save.
	 */
	@Basic
	@Column(name = "NamePrevious", nullable = false)
	private String namePrevious;

	@Basic
	@Column(name = "Type", nullable = false)
	private TYPE type;

	@Basic
	@Column(name = "TypePrevious", nullable = false)
	private TYPE typePrevious;

	/**
	 * Both key pairs go through the EncryptedString Hibernate type when read or written.
	 */
	@Basic
	@Column(name = "AccessKey", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String accessKey;

	@Basic
	@Column(name = "AccessKeyPrevious", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String accessKeyPrevious;

	@Basic
	@Column(name = "SecretAccessKey", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String secretAccessKey;

	@Basic
	@Column(name = "SecretAccessKeyPrevious", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String secretAccessKeyPrevious;

	/**
	 * Selected region ids; an empty list means every supported Wasabi region.
	 */
	@ElementCollection
	@CollectionTable(name = "wasabi_DiscoveryItemsRegions", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
	@Column(name = "Region")
	private List<String> regions;

	/**
	 * Kept in its own table so the applied region list is stored alongside the edited one.
	 */
	@ElementCollection
	@CollectionTable(name = "wasabi_DiscoveryItemsRegionsPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
	@Column(name = "Region")
	private List<String> regionsPrevious;

	/**
	 * Stored as epoch milliseconds through a custom Hibernate type.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Column(name = "Viewed")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime viewed;

	/**
	 * Must be set before getPreventModification is called, since that getter unboxes it to a
	 * primitive.
	 */
	@Basic
	@Column(name = "PreventModification", nullable = false)
	private Boolean preventModification;

	/**
	 * Saved and deleted with the item and loaded with it eagerly, so getState and getCondition can
	 * read it once the item is loaded.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
	private StateInfo stateInfo;

	public WasabiDiscoveryItem applyEditChanges() {
		namePrevious = name;
		typePrevious = type;
		accessKeyPrevious = accessKey;
		secretAccessKeyPrevious = secretAccessKey;
		// Copies the list instead of sharing it, so later edits to regions don't alter the applied
		// copy.
		regionsPrevious = regions == null ? null : new ArrayList<>(regions);
		return this;
	}

	public WasabiDiscoveryItem rollbackEditChanges() {
		name = namePrevious;
		type = typePrevious;
		accessKey = accessKeyPrevious;
		secretAccessKey = secretAccessKeyPrevious;
		// Copies back as a fresh list, so regionsPrevious stays independent of the restored
		// regions.
		regions = regionsPrevious == null ? null : new ArrayList<>(regionsPrevious);
		return this;
	}

	/**
	 * A name change alone is not critical; keys, account type and regions are.
	 */
	public boolean areCriticalChanges() {
		// Example: renaming "prod" to "backup" alone gives false. Replacing the access key, or
		// going from regions [us-east-1] to [us-east-1, eu-central-1], gives true.
		return isCredentialChanges() ||
				ObjectUtils.notEqual(type, typePrevious) ||
				!CollectionUtils.equals(regions, regionsPrevious);
	}

	public boolean isCredentialChanges() {
		// Compares with null-safe notEqual, so setting a key from null to a value counts as a
		// change.
		return ObjectUtils.notEqual(accessKey, accessKeyPrevious) ||
				ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious);
	}

	@Override
	public Stateful.STATE getState() {
		// A missing state record reads as INACCESSIBLE instead of throwing.
		return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
	}

	@Override
	public boolean getPreventModification() {
		return preventModification;
	}

	@Override
	public Hierarchical getParent() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		// Follows getCondition, so ERROR and INACCESSIBLE states both make the item inaccessible.
		return getCondition().isNormal();
	}

	@Override
	public CONDITION getCondition() {
		// Any other state, with a record present, maps to NORMAL.
		if (stateInfo == null ||
				Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) ||
				Stateful.STATE.ERROR.equals(stateInfo.getState())) {
			return CONDITION.INACCESSIBLE;
		}
		return CONDITION.NORMAL;
	}

	@Override
	public void setCondition(final CONDITION condition) {
		// The condition is derived from the state info.
		throw new FeatureNotSupportedException();
	}

	@Override
	public String toString() {
		// Includes the access key but not the secret access key.
		return "AccountName='" + name + "', accessKey=" + accessKey;
	}

	@Override
	public Long getId() {
		return id;
	}

	public WasabiDiscoveryItem setId(final Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public WasabiDiscoveryItem setName(final String name) {
		this.name = name;
		return this;
	}

	public TYPE getType() {
		return type;
	}

	public WasabiDiscoveryItem setType(final TYPE type) {
		this.type = type;
		return this;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public WasabiDiscoveryItem setAccessKey(final String accessKey) {
		this.accessKey = accessKey;
		return this;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public WasabiDiscoveryItem setSecretAccessKey(final String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
		return this;
	}

	/**
	 * Returns the live list, so changes made through it are edits to be applied or rolled back.
	 */
	public List<String> getRegions() {
		return regions;
	}

	public WasabiDiscoveryItem setRegions(final List<String> regions) {
		// Stores the given list itself, not a copy.
		this.regions = regions;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public WasabiDiscoveryItem setAdded(final DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public WasabiDiscoveryItem setUpdated(final DateTime updated) {
		this.updated = updated;
		return this;
	}

	public DateTime getViewed() {
		return viewed;
	}

	public WasabiDiscoveryItem setViewed(final DateTime viewed) {
		this.viewed = viewed;
		return this;
	}

	public WasabiDiscoveryItem setPreventModification(final Boolean preventModification) {
		this.preventModification = preventModification;
		return this;
	}

	@Override
	public StateInfo getStateInfo() {
		return stateInfo;
	}

	public WasabiDiscoveryItem setStateInfo(final StateInfo stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}
}
