/*
 * Maps a storage account to a database row that serves as the root of the Hierarchical tree, with
 * buckets pointing to it as their parent. Each editable setting (name, access key, secret key,
 * region, pinned key) has a "Previous" copy holding the last committed value. Edits are made
 * through the setters, areCriticalChanges compares the credential fields with their copies, and
 * then applyEditChanges commits the edit or rollbackEditChanges undoes it. Condition and state are
 * never stored here; they are worked out from the owned BackblazeStateInfo.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CommonUtils;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "backblaze_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackblazeDiscoveryItem implements DiscoveryItem {
  /**
   * Matches both the field name and the column name "accessKey", so it works wherever either one
   * is expected.
   */
  public static final String ACCESS_KEY_COLUMN = "accessKey";
  
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;
  
  @Basic
  @Column(name = "Name", nullable = false)
  private String name;
  
  /**
   * Each "Previous" column is the baseline that the edit methods copy to or restore from.
   */
  @Basic
  @Column(name = "NamePrevious", nullable = false)
  private String namePrevious;
  
  @Basic
  @Column(name = "accessKey", nullable = false)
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
  
  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private org.joda.time.DateTime added;
  
  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private org.joda.time.DateTime updated;
  
  @Column(name = "Viewed")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private org.joda.time.DateTime viewed;
  
  /**
   * Non-null in the database, and read through getPreventModification, which returns a primitive
   * boolean.
   */
  @Basic
  @Column(name = "PreventModification", nullable = false)
  private Boolean preventModification;
  
  /**
   * Unlike name and the keys, region and its previous copy may be null.
   */
  @Basic
  @Column(name = "region")
  private String region;
  
  @Basic
  @Column(name = "regionPrevious")
  private String regionPrevious;
  
  @Basic
  @Column(name = "pinnedKey")
  private String pinnedKey;
  
  @Basic
  @Column(name = "pinnedKeyPrevious")
  private String pinnedKeyPrevious;
  
  @Basic
  @Column(name = "isAutoAcceptNewCert")
  private Boolean isAutoAcceptNewCert;
  
  /**
   * Cascade ALL means that persisting, merging or removing the discovery item does the same to its
   * state info, and eager fetching lets getState and getCondition read it without a separate load.
   */
  @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @JoinColumn(name = "StateInfoId", nullable = false)
  private BackblazeStateInfo stateInfo;
  
  /**
   * Copies each current value into its previous field, making the current values the new baseline.
   * After this call areCriticalChanges returns false until another edit is made, so any check for
   * critical changes must happen before it; isAutoAcceptNewCert and preventModification have no
   * previous copy and are not touched.
   */
  public BackblazeDiscoveryItem applyEditChanges() {
    this.namePrevious = this.name;
    this.accessKeyPrevious = this.accessKey;
    this.secretAccessKeyPrevious = this.secretAccessKey;
    this.regionPrevious = this.region == null ? null : this.region;
    this.pinnedKeyPrevious = pinnedKey;
    return this;
  }
  
  /**
   * Does the reverse of applyEditChanges, copying each previous value back over the current one;
   * the previous fields stay as they are, so the item ends up back at the last committed state.
   */
  public BackblazeDiscoveryItem rollbackEditChanges() {
    this.name = this.namePrevious;
    this.accessKey = this.accessKeyPrevious;
    this.secretAccessKey = this.secretAccessKeyPrevious;
    this.region = this.regionPrevious == null ? null : this.regionPrevious;
    this.pinnedKey = pinnedKeyPrevious;
    return this;
  }

  /**
   * ObjectUtils.notEqual handles null on either side. Only the access key, secret key and pinned
   * key count: a region change from one value to another alone returns false, while a pinned key
   * changing from null to any value returns true.
   */
  public boolean areCriticalChanges() {
    return ObjectUtils.notEqual(accessKey, accessKeyPrevious)
            || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious)
            || ObjectUtils.notEqual(pinnedKey, pinnedKeyPrevious);
  }
  
  @Override
  public Stateful.STATE getState() {
    // A missing state info is reported as INACCESSIBLE instead of causing a null dereference.
    return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
  }

  @Override
  public boolean sharesSameDiscoveryItem(Hierarchical item) {
    if (item == null) {
      return false;
    }

    // The item's owning discovery item is found through CommonUtils. A match needs both the same
    // inventory type and the same id, so an item of another type that happens to have the same
    // numeric id does not match.
    DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
    TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
    TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);
    return di != null
            && typeInfoDi.getType().equals(typeInfoThis.getType())
            && di.getId().equals(this.getId());
  }

  @Override
  public boolean getPreventModification() {
    return preventModification;
  }

  @Override
  public Hierarchical getParent() {
    // Returns null because this is the root, which ends the upward walk that a bucket's
    // isAccessible makes through getParent.
    return null;
  }
  
  @Override
  public boolean isAccessible() {
    // Accessibility depends only on the condition worked out below, not on any stored field.
    return getCondition() != null && getCondition().isNormal();
  }
  
  @Override
  public void setCondition(CONDITION condition) {
    // The condition is always worked out from stateInfo, so setting it directly is rejected with
    // an exception.
    throw new FeatureNotSupportedException();
  }
  
  @Override
  public CONDITION getCondition() {
    // Starts from NORMAL and switches to INACCESSIBLE when the state info is missing or its state
    // is INACCESSIBLE or ERROR; any other state, for example OK, leaves it NORMAL.
    CONDITION condition = CONDITION.NORMAL;
    if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
      condition = CONDITION.INACCESSIBLE;
    }
    return condition;
  }
  
  @Override
  public String toString() {
    return "AccountName='" + name + "', accessKey=" + accessKey;
  }
  
  @Override
  public Long getId() {
    return id;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  public String getNamePrevious() {
    return namePrevious;
  }
  
  public String getAccessKey() {
    return accessKey;
  }
  
  public String getAccessKeyPrevious() {
    return accessKeyPrevious;
  }
  
  public String getSecretAccessKey() {
    return secretAccessKey;
  }
  
  public String getSecretAccessKeyPrevious() {
    return secretAccessKeyPrevious;
  }
  
  public DateTime getAdded() {
    return added;
  }
  
  public DateTime getUpdated() {
    return updated;
  }
  
  public DateTime getViewed() {
    return viewed;
  }

  public String getRegion() {
    return region;
  }

  public String getRegionPrevious() {
    return regionPrevious;
  }

  public String getPinnedKey() {
    return pinnedKey;
  }

  public String getPinnedKeyPrevious() {
    return pinnedKeyPrevious;
  }

  public Boolean getIsAutoAcceptNewCert() {
    return isAutoAcceptNewCert;
  }

  @Override
  public BackblazeStateInfo getStateInfo() {
    return stateInfo;
  }
  
  /**
   * Like every setter here, it returns this so that edits can be chained before applyEditChanges
   * or rollbackEditChanges is called.
   */
  public BackblazeDiscoveryItem setId(Long id) {
    this.id = id;
    return this;
  }
  
  public BackblazeDiscoveryItem setName(String name) {
    this.name = name;
    return this;
  }
  
  public BackblazeDiscoveryItem setNamePrevious(String namePrevious) {
    this.namePrevious = namePrevious;
    return this;
  }
  
  public BackblazeDiscoveryItem setAccessKey(String accessKey) {
    this.accessKey = accessKey;
    return this;
  }
  
  public BackblazeDiscoveryItem setAccessKeyPrevious(String accessKeyPrevious) {
    this.accessKeyPrevious = accessKeyPrevious;
    return this;
  }
  
  public BackblazeDiscoveryItem setSecretAccessKey(String secretAccessKey) {
    this.secretAccessKey = secretAccessKey;
    return this;
  }
  
  public BackblazeDiscoveryItem setSecretAccessKeyPrevious(String secretAccessKeyPrevious) {
    this.secretAccessKeyPrevious = secretAccessKeyPrevious;
    return this;
  }
  
  public BackblazeDiscoveryItem setAdded(DateTime added) {
    this.added = added;
    return this;
  }
  
  public BackblazeDiscoveryItem setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }
  
  public BackblazeDiscoveryItem setViewed(DateTime viewed) {
    this.viewed = viewed;
    return this;
  }
  
  public BackblazeDiscoveryItem setPreventModification(Boolean preventModification) {
    this.preventModification = preventModification;
    return this;
  }

  public BackblazeDiscoveryItem setRegion(String region) {
    this.region = region;
    return this;
  }

  public BackblazeDiscoveryItem setRegionPrevious(String regionPrevious) {
    this.regionPrevious = regionPrevious;
    return this;
  }

  public BackblazeDiscoveryItem setPinnedKey(String pinnedKey) {
    this.pinnedKey = pinnedKey;
    return this;
  }

  public BackblazeDiscoveryItem setPinnedKeyPrevious(String pinnedKeyPrevious) {
    this.pinnedKeyPrevious = pinnedKeyPrevious;
    return this;
  }

  public BackblazeDiscoveryItem setIsAutoAcceptNewCert(Boolean isAutoAcceptNewCert) {
    this.isAutoAcceptNewCert = isAutoAcceptNewCert;
    return this;
  }

  public BackblazeDiscoveryItem setStateInfo(BackblazeStateInfo stateInfo) {
    this.stateInfo = stateInfo;
    return this;
  }
}
