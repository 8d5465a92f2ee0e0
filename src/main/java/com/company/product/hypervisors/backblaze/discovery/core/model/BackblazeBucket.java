/*
 * Maps a storage bucket to a database row and places it in the Hierarchical tree under the
 * discovery item that owns it. A bucket must always have an owner: the join column is non-null and
 * is fetched eagerly. getParent returns that owner, and isAccessible combines the bucket's own
 * condition with the owner's accessibility. Timestamps go through a custom Hibernate type that
 * stores milliseconds as a long. The setters, apart from setCondition, return this so that calls
 * can be chained.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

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
@Table(name = "backblaze_Bucket")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackblazeBucket implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<BackblazeDiscoveryItem> {
  /**
   * Holds the Java field name "discoveryItem", not the column name "DiscoveryItemId", so it names
   * the mapped property rather than the database column.
   */
  public static final String COLUMN_DISCOVERY = "discoveryItem";
  
  /**
   * The database identity column fills this in on insert, so it stays null until the bucket is
   * first persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;
  
  @Basic
  @Column(name = "Uuid", nullable = false)
  private String uuid;
  
  @Basic
  @Column(name = "Name", nullable = false)
  private String  name;
  
  /**
   * Eager fetching loads the owning discovery item together with the bucket, so getParent and
   * isAccessible can reach it straight away; nullable=false means no bucket row can exist without
   * an owner.
   */
  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "DiscoveryItemId", nullable = false)
  private BackblazeDiscoveryItem discoveryItem;
  
  /**
   * Nullable, so a bucket that has never had a condition set is stored with none, and isAccessible
   * treats that as not accessible.
   */
  @Basic
  @Column(name = "Condition", nullable = true)
  private Hierarchical.CONDITION condition;
  
  /**
   * The column allows null, so callers must handle a missing value rather than unbox it into a
   * primitive boolean.
   */
  @Basic
  @Column(name = "SupportObjectLock", nullable = true)
  private Boolean supportObjectLock;
  
  /**
   * Both timestamps are stored through the named custom type as a millisecond long instead of a
   * native date column.
   */
  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private org.joda.time.DateTime added;
  
  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private org.joda.time.DateTime updated;
  
  @Override
  public Hierarchical getParent() {
    return discoveryItem;
  }
  
  @Override
  public boolean isAccessible() {
    // The null check comes first so that isNormal is never called on null, and the parent check
    // comes last, so the owning item's state info is read only after the bucket's own condition
    // has passed.
    return condition != null && condition.isNormal() && getParent().isAccessible();
  }
  
  @Override
  public void setCondition(CONDITION condition) {
    // Returns void rather than this because the signature is fixed by the overridden interface
    // method, which also makes it the only setter that cannot be chained.
    this.condition = condition;
  }
  
  @Override
  public String toString() {
    // Only name and uuid are printed, so the owning discovery item and the timestamps are left out
    // of the output.
    return "Bucket{" +
        "name='" + name + '\'' +
        ", uuid='" + uuid + '\'' +
        '}';
  }
  
  @Override
  public Long getId() {
    return id;
  }
  
  @Override
  public String getUuid() {
    return uuid;
  }
  
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public BackblazeDiscoveryItem getDiscoveryItem() {
    return discoveryItem;
  }
  
  @Override
  public Hierarchical.CONDITION getCondition() {
    return condition;
  }
  
  public Boolean getSupportObjectLock() {
    return supportObjectLock;
  }
  
  public DateTime getAdded() {
    return added;
  }
  
  public DateTime getUpdated() {
    return updated;
  }
  
  /**
   * The database normally assigns id on insert; an id set here determines which row Hibernate
   * treats this object as.
   */
  public BackblazeBucket setId(Long id) {
    this.id = id;
    return this;
  }
  
  public BackblazeBucket setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }
  
  public BackblazeBucket setName(String name) {
    this.name = name;
    return this;
  }
  
  public BackblazeBucket setDiscoveryItem(BackblazeDiscoveryItem discoveryItem) {
    this.discoveryItem = discoveryItem;
    return this;
  }
  
  public BackblazeBucket setSupportObjectLock(Boolean supportObjectLock) {
    this.supportObjectLock = supportObjectLock;
    return this;
  }
  
  public BackblazeBucket setAdded(DateTime added) {
    this.added = added;
    return this;
  }
  
  public BackblazeBucket setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }
}
