/*
 * JPA entity for one discovered account: its credentials, endpoint, regions and pinned key, each
 * paired with a Previous copy so an edit can be committed or undone. applyEditChanges snapshots
 * the current values, rollbackEditChanges restores them, and areCriticalChanges compares the two
 * sets between those calls. Credential columns pass through the custom Hibernate type named in
 * their @Type mappings. The account's condition is not stored but derived from its linked state
 * info, which is cascaded and loaded eagerly. The account is the root of the hierarchy that
 * buckets hang from.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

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
 * Entity of a discovered S3Compatible account
 *
 */
@Entity
@Table(name = "s3Compatible_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleDiscoveryItem implements DiscoveryItem {

    /**
     * This and END_POINT_COLUMN give the column names used in the mappings below, so queries can
     * name those columns through the constants.
     */
    public static final String ACCESS_KEY_COLUMN = "accessKey";

    public static final String END_POINT_COLUMN = "endpoint";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Each Previous field holds the value last committed by applyEditChanges and is what
     * rollbackEditChanges restores.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = ACCESS_KEY_COLUMN, nullable = false)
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
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * Nullable, unlike the credentials; setPinnedKey(String, String) calls contains on it, so it
     * must be set first.
     */
    @Basic
    @Column(name = END_POINT_COLUMN)
    private String endpoint;

    @Basic
    @Column(name = "endpointPrevious")
    private String endpointPrevious;

    /**
     * Kept in its own collection table keyed by DiscoveryItemId; regionsPrevious uses a second
     * table, so the snapshot is persisted separately from the live list.
     */
    @ElementCollection
    @CollectionTable(
            name = "s3Compatible_DiscoveryItemsRegions",
            joinColumns = @JoinColumn(name = "DiscoveryItemId")
    )
    @Column(name = "region")
    private List<String> regions;

    @ElementCollection
    @CollectionTable(
            name = "s3Compatible_DiscoveryItemsRegionsPrevious",
            joinColumns = @JoinColumn(name = "DiscoveryItemId")
    )
    @Column(name = "region")
    private List<String> regionsPrevious;

    /**
     * May carry an appended ip suffix, see setPinnedKey(String, String); getPinnedKeyWithoutIp
     * strips it again.
     */
    @Basic
    @Column(name = "pinnedKey")
    private String pinnedKey;

    @Basic
    @Column(name = "pinnedKeyPrevious")
    private String pinnedKeyPrevious;

    @Basic
    @Column(name = "isAcceptNewCertificateAutomatically")
    private Boolean isAcceptNewCertificateAutomatically;

    /**
     * Cascade ALL means persisting or deleting the item does the same to its state info; getState
     * and getCondition both read it and treat null as inaccessible.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private S3CompatibleStateInfo stateInfo;

    // *****************************************************************************************************************
    // public API
    // *****************************************************************************************************************

    public S3CompatibleDiscoveryItem applyEditChanges() {
        // Commits the current values as the new baseline. Regions are copied into a fresh list so
        // later changes to the live list cannot alter the snapshot; strings need no copy since
        // they are immutable.
        namePrevious = name;
        accessKeyPrevious = accessKey;
        secretAccessKeyPrevious = secretAccessKey;
        regionsPrevious = regions == null ? null : new ArrayList<>(regions);
        endpointPrevious = endpoint == null ? null : endpoint;
        pinnedKeyPrevious = pinnedKey;
        return this;
    }

    /**
     * Restores every edited field from the snapshot, again copying the region list so the live and
     * previous lists never share one instance.
     */
    public S3CompatibleDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        accessKey = accessKeyPrevious;
        secretAccessKey = secretAccessKeyPrevious;
        regions = regionsPrevious == null ? null : new ArrayList<>(regionsPrevious);
        endpoint = endpointPrevious == null ? null : endpointPrevious;
        pinnedKey = pinnedKeyPrevious;
        return this;
    }

    /**
     * Reports whether any value other than the name differs from the snapshot: credentials,
     * regions, endpoint or pinned key. Renaming alone gives false, while changing only the
     * endpoint gives true. Region lists are compared through the project's CollectionUtils.equals.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(accessKey, accessKeyPrevious) ||
                ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious) ||
                !CollectionUtils.equals(regions, regionsPrevious) ||
                ObjectUtils.notEqual(endpoint, endpointPrevious) ||
                ObjectUtils.notEqual(pinnedKey, pinnedKeyPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        // Falls back to INACCESSIBLE when no state info is linked.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean sharesSameDiscoveryItem(Hierarchical item) {

        // Returns false for null. Otherwise it resolves the discovery item behind the given node
        // and matches only when that item is non-null, has the same inventory type as this one and
        // has the same id.
        if (item == null) {
            return false;
        }

        DiscoveryItem di = CommonUtils.getDiscoveryItem(item);

        TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di),
                typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);

        return di != null &&
                typeInfoDi.getType().equals(typeInfoThis.getType()) &&
                di.getId().equals(getId());
    }

    @Override
    public boolean getPreventModification() {
        // Unboxes the stored Boolean, which the non-nullable column keeps set for persisted rows.
        return preventModification;
    }

    // *****************************************************************************************************************
    // Hierarchical
    // *****************************************************************************************************************

    @Override
    public Hierarchical getParent() {
        // Null marks the account as the top of the hierarchy.
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Always throws, because getCondition derives the condition from state info and there is
        // no field to set.
        throw new FeatureNotSupportedException();
    }

    @Override
    public CONDITION getCondition() {

        // Starts as NORMAL and drops to INACCESSIBLE when state info is missing or its state is
        // INACCESSIBLE or ERROR; any other state stays NORMAL, and isAccessible builds on this
        // result.
        CONDITION condition = CONDITION.NORMAL;

        if (stateInfo == null ||
                Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) ||
                Stateful.STATE.ERROR.equals(stateInfo.getState())
                ) {
            condition = CONDITION.INACCESSIBLE;
        }

        return condition;
    }

    @Override
    public String toString() {
        return "AccountName='" + name + "', accessKey=" + accessKey;
    }

    public S3CompatibleDiscoveryItem setPinnedKey(String pinnedKey, String publicIp) {
        if (endpoint.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SYNOLOGYC2.getValue())) {
            this.pinnedKey = pinnedKey + ",ip=" + publicIp;
        } else {
            this.pinnedKey = pinnedKey;
        }
        return this;
    }

    public String getPinnedKeyWithoutIp() {
        if (pinnedKey == null || pinnedKey.isEmpty()) {
            return pinnedKey;
        } else {
            String[] pinnedKeys = pinnedKey.split(",");
            return pinnedKeys[0];
        }
    }

    // *****************************************************************************************************************
    // generated code
    // *****************************************************************************************************************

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

    public String getEndpoint() {
        return endpoint;
    }

    public String getEndpointPrevious() {
        return endpointPrevious;
    }

    public List<String> getRegions() {
        return regions;
    }

    public List<String> getRegionsPrevious() {
        return regionsPrevious;
    }

    public String getPinnedKey() {
        return pinnedKey;
    }

    public String getPinnedKeyPrevious() {
        return pinnedKeyPrevious;
    }

    public Boolean getIsAcceptNewCertificateAutomatically() {
        return isAcceptNewCertificateAutomatically;
    }

    @Override
    public S3CompatibleStateInfo getStateInfo() {
        return stateInfo;
    }

    public S3CompatibleDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    public S3CompatibleDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public S3CompatibleDiscoveryItem setNamePrevious(String namePrevious) {
        this.namePrevious = namePrevious;
        return this;
    }

    public S3CompatibleDiscoveryItem setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public S3CompatibleDiscoveryItem setAccessKeyPrevious(String accessKeyPrevious) {
        this.accessKeyPrevious = accessKeyPrevious;
        return this;
    }

    public S3CompatibleDiscoveryItem setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
        return this;
    }

    public S3CompatibleDiscoveryItem setSecretAccessKeyPrevious(String secretAccessKeyPrevious) {
        this.secretAccessKeyPrevious = secretAccessKeyPrevious;
        return this;
    }

    public S3CompatibleDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public S3CompatibleDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public S3CompatibleDiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public S3CompatibleDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public S3CompatibleDiscoveryItem setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

    public S3CompatibleDiscoveryItem setEndpointPrevious(String endpointPrevious) {
        this.endpointPrevious = endpointPrevious;
        return this;
    }

    public S3CompatibleDiscoveryItem setRegions(List<String> regions) {
        this.regions = regions;
        return this;
    }

    public S3CompatibleDiscoveryItem setRegionsPrevious(List<String> regionsPrevious) {
        this.regionsPrevious = regionsPrevious;
        return this;
    }

    /**
     * Stores the key exactly as given, without the ip suffix that the two-argument overload may
     * add.
     */
    public S3CompatibleDiscoveryItem setPinnedKey(String pinnedKey) {
        this.pinnedKey = pinnedKey;
        return this;
    }

    public S3CompatibleDiscoveryItem setPinnedKeyPrevious(String pinnedKeyPrevious) {
        this.pinnedKeyPrevious = pinnedKeyPrevious;
        return this;
    }

    public S3CompatibleDiscoveryItem setIsAcceptNewCertificateAutomatically(Boolean acceptNewCertificateAutomatically) {
        isAcceptNewCertificateAutomatically = acceptNewCertificateAutomatically;
        return this;
    }

    public S3CompatibleDiscoveryItem setStateInfo(S3CompatibleStateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

}
