/*
 * Maps an Azure discovery item to the azure_DiscoveryItems table: a storage account reached with a
 * tenant id, client id and client secret. It also keeps a saved copy of each of these values and
 * of the name as they stood before the latest edit. An edit first overwrites the current fields,
 * and areCriticalChanges then compares them against the saved copies. The caller then either
 * commits them with applyEditChanges or restores the saved connection values with
 * rollbackEditChanges. The item sits at the top of the hierarchy, has no condition of its own, and
 * takes its accessibility from the StateInfo row it owns.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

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
@Table(name = "azure_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AzureDiscoveryItem implements DiscoveryItem {

    /**
     * These hold the Java field names, not the database column names such as TenantId, so they
     * match entity property paths rather than SQL columns.
     */
    public static final String TENANT_ID_COLUMN = "tenantId";
    public static final String CLIENT_ID_COLUMN = "clientId";
    public static final String STORAGE_ACCOUNT_COLUMN = "storageAccount";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * CascadeType.ALL means saving, merging or deleting the item does the same to its StateInfo,
     * and eager fetching loads that state with every item; the join column is declared non-null,
     * so a StateInfo must be attached before the first save.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;
    @Basic
    @Column(name = "NamePrevious", nullable = false) // used in edit, before changes
    private String namePrevious;

    @Basic
    @Column(name = "StorageAccount", nullable = false)
    private String storageAccount;
    @Basic
    @Column(name = "StorageAccountPrevious", nullable = false) // used in edit, before changes
    private String storageAccountPrevious;

    @Basic
    @Column(name = "TenantId", nullable = false)
    private String tenantId;
    @Basic
    @Column(name = "TenantIdPrevious", nullable = false) // used in edit, before changes
    private String tenantIdPrevious;

    @Basic
    @Column(name = "ClientId", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientId;
    @Basic
    @Column(name = "ClientIdPrevious", nullable = false) // used in edit, before changes
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientIdPrevious;

    @Basic
    @Column(name = "ClientSecret", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecret;
    @Basic
    @Column(name = "ClientSecretPrevious", nullable = false) // used in edit, before changes
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecretPrevious;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Override
    public Long getId() {
        return id;
    }

    public AzureDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public AzureDiscoveryItem setName(final String name) {
        this.name = name;
        return this;
    }

    /**
     * Returns null because the discovery item is the root of the hierarchy; containers such as
     * AzureBlobContainer return it as their parent.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * Only the OK state counts as accessible, so every other state makes the item and the
     * containers below it inaccessible, including the INACCESSIBLE given when no StateInfo is
     * attached.
     */
    @Override
    public boolean isAccessible() {
        return getState() == Stateful.STATE.OK;
    }

    /**
     * Discovery items carry no condition: the getter always returns null and the setter below
     * discards its argument.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        return null;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
    }

    /**
     * Reads through getStateInfo and turns a missing StateInfo into INACCESSIBLE instead of
     * failing.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public AzureDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public AzureDiscoveryItem setStateInfo(final StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    /**
     * Always false for this type, whatever item is passed.
     */
    @Override
    public boolean sharesSameDiscoveryItem(final Hierarchical item) {
        return false;
    }

    public String getNamePrevious() {
        return namePrevious;
    }

    public AzureDiscoveryItem setNamePrevious(String namePrevious) {
        this.namePrevious = namePrevious;
        return this;
    }

    public String getStorageAccount() {
        return storageAccount;
    }

    public AzureDiscoveryItem setStorageAccount(String storageAccount) {
        this.storageAccount = storageAccount;
        return this;
    }

    public String getStorageAccountPrevious() {
        return storageAccountPrevious;
    }

    public AzureDiscoveryItem setStorageAccountPrevious(String storageAccountPrevious) {
        this.storageAccountPrevious = storageAccountPrevious;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public AzureDiscoveryItem setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getTenantIdPrevious() {
        return tenantIdPrevious;
    }

    public AzureDiscoveryItem setTenantIdPrevious(String tenantIdPrevious) {
        this.tenantIdPrevious = tenantIdPrevious;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public AzureDiscoveryItem setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public AzureDiscoveryItem setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AzureDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public AzureDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Makes the current values the new baseline, so after this call areCriticalChanges returns
     * false until one of the connection fields is set again.
     */
    public AzureDiscoveryItem applyEditChanges() {
        this.namePrevious = this.name;
        this.storageAccountPrevious = this.storageAccount;
        this.tenantIdPrevious = this.tenantId;
        this.clientIdPrevious = this.clientId;
        this.clientSecretPrevious = this.clientSecret;
        return this;
    }

    /**
     * The name is not compared, so a rename alone is not critical. Example: with
     * storageAccountPrevious "acct1", setting storageAccount to "acct2" makes this true.
     * ObjectUtils.notEqual treats two nulls as equal, and counts null against a value as a change.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(this.storageAccount, this.storageAccountPrevious)
                || ObjectUtils.notEqual(this.tenantId, this.tenantIdPrevious)
                || ObjectUtils.notEqual(this.clientId, this.clientIdPrevious)
                || ObjectUtils.notEqual(this.clientSecret, this.clientSecretPrevious);
    }

    /**
     * Restores the four connection fields checked by areCriticalChanges from their saved copies,
     * leaving name and namePrevious as they are.
     */
    public AzureDiscoveryItem rollbackEditChanges() {
        this.storageAccount = this.storageAccountPrevious;
        this.tenantId = this.tenantIdPrevious;
        this.clientId = this.clientIdPrevious;
        this.clientSecret = this.clientSecretPrevious;
        return this;
    }

    /**
     * Prints the storage account, tenant id and client id only; neither the client secret nor any
     * saved copy appears in the output.
     */
    @Override
    public String toString() {
        return "AzureAccountName='" + storageAccount + '\'' +
                ", tenantId='" + tenantId + '\'' +
                ", clientId='" + clientId + '\'';
    }

}
