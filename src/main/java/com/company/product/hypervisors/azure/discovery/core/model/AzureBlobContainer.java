/*
 * Maps one row of the azure_BlobContainer table to a blob container found under an Azure discovery
 * item, and fits it into the shared hierarchy by treating that discovery item as its parent.
 * Accessibility flows upward: a container counts as accessible only while its own condition is
 * normal and its parent item reports itself accessible. Every setter except setCondition returns
 * the same instance, so calls can be chained when a container is built. The entity is held in
 * Hibernate's second-level cache with read-write concurrency.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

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
@Table(name = "azure_BlobContainer")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AzureBlobContainer implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AzureDiscoveryItem> {

    public enum TYPE {
        AZURE_BLOB_CONTAINER
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Loaded lazily, so the owning discovery item is fetched only when getDiscoveryItem, getParent
     * or isAccessible first touch it; the join column is declared non-null, so a container needs
     * an item before it is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private AzureDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Url", nullable = false)
    private String url;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Metadata", nullable = true)
    private String metadata;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column(name = "SupportObjectLock", nullable = false)
    private Boolean supportObjectLock;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Nullable, so getUuid can return null for rows saved without one.
     */
    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Hierarchical getParent() {
        return getDiscoveryItem();
    }

    /**
     * The two checks are joined with &&. A container whose condition is normal is still reported
     * inaccessible when its discovery item's state is anything but OK, and the parent is not
     * consulted at all when the condition is not normal.
     */
    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    /**
     * Declared by the hierarchy interface and returns nothing, so unlike the other setters it
     * cannot be chained.
     */
    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public AzureDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public AzureBlobContainer setDiscoveryItem(final AzureDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return url;
    }

    public TYPE getType() {
        return type;
    }

    public String getMetadata() {
        return metadata;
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

    public AzureBlobContainer setId(final Long id) {
        this.id = id;
        return this;
    }

    public AzureBlobContainer setName(final String name) {
        this.name = name;
        return this;
    }

    public AzureBlobContainer setUrl(final String url) {
        this.url = url;
        return this;
    }

    public AzureBlobContainer setType(final TYPE type) {
        this.type = type;
        return this;
    }

    public AzureBlobContainer setMetadata(final String metadata) {
        this.metadata = metadata;
        return this;
    }

    public AzureBlobContainer setSupportObjectLock(final Boolean supportObjectLock) {
        this.supportObjectLock = supportObjectLock;
        return this;
    }

    public AzureBlobContainer setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public AzureBlobContainer setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public AzureBlobContainer setUuid(final String uuid) {
        this.uuid = uuid;
        return this;
    }


}
