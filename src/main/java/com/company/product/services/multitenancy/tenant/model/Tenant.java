/*
 * Models a tenant as a cached entity that owns several one-to-one parts: state, stats, license
 * allocation, inventory reference and remote connection data. It also links to transporter hosts
 * and labels through join tables. Each editable contact field has a desired twin. Edits go to the
 * desired fields, applyEditChanges copies them into the actual fields, and rollbackEditChanges
 * copies the actual values back over the desired ones. The license allocation part follows the
 * same apply or roll back step in both methods. Setters return this so that updates can be
 * chained.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A tenant of the master installation. A local tenant has its own database on this machine; a
 * remote tenant is a standalone installation that connects to this one.
 *
 * Contact fields have a desired twin: edits write the desired values, and applyEditChanges makes
 * them actual once the change is carried out.
 */
@Entity
@Table(name = "Tenants")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Tenant implements Identifiable {

    /**
     * Stored by ordinal; TenantService queries the column with LOCAL_TENANT's ordinal, so the
     * order must stay.
     */
    public enum TYPE {
        LOCAL_TENANT,
        REMOTE_TENANT
    }

    /**
     * Assigned by the database on insert, so it is null on a new tenant until the insert has been
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Unique and non-null, so saving a second tenant with the same UUID fails with a constraint
     * violation at flush.
     */
    @Basic
    @Column(name = "Uuid", nullable = false, unique = true)
    private String uuid;

    /**
     * Must be set before saving because the column is non-null; isRemoteTenant treats a null type
     * as local.
     */
    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * getName returns this actual value, so a pending edit in nameDesired is not visible through
     * getName until applyEditChanges runs.
     */
    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "NameDesired", nullable = true)
    private String nameDesired;

    @Basic
    @Column(name = "Email", nullable = true)
    private String email;

    @Basic
    @Column(name = "EmailDesired", nullable = true)
    private String emailDesired;

    @Basic
    @Column(name = "Phone", nullable = true)
    private String phone;

    @Basic
    @Column(name = "PhoneDesired", nullable = true)
    private String phoneDesired;

    @Basic
    @Column(name = "Website", nullable = true)
    private String website;

    @Basic
    @Column(name = "WebsiteDesired", nullable = true)
    private String websiteDesired;

    @Basic
    @Column(name = "Address", nullable = true)
    private String address;

    @Basic
    @Column(name = "AddressDesired", nullable = true)
    private String addressDesired;

    /**
     * A Boolean wrapper, so null is a third possible value besides true and false, and it is
     * copied as-is between the actual and desired fields.
     */
    @Basic
    @Column(name = "ShowName", nullable = true)
    private Boolean showName;

    @Basic
    @Column(name = "ShowNameDesired", nullable = true)
    private Boolean showNameDesired;

    /**
     * Path of the tenant's logo image, or null.
     */
    @Basic
    @Column(name = "Logo", nullable = true)
    private String logo;

    /**
     * Neither timestamp is filled in by this class; callers must set added and updated themselves.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Eager and cascaded, so loading a tenant always loads its state row. There is no orphan
     * removal here, so assigning a new StateInfo does not by itself delete the old row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = true)
    private StateInfo stateInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StatsInfoId", nullable = true)
    private StatsInfo statsInfo;

    /**
     * Eager and cascaded, and may be null, which is why applyEditChanges and rollbackEditChanges
     * check it before delegating.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "LicenseAllocationInfoId", nullable = true)
    private LicenseAllocationInfo licenseAllocationInfo;

    /**
     * Lazy with orphan removal: setting this to null deletes the reference row on flush, and
     * reading it outside a session needs it to have been loaded already.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "TenantInventoryReferenceId", nullable = true)
    private TenantInventoryReference tenantInventoryReference;

    /**
     * Orphan removal means that replacing or clearing this deletes the old RemoteTenantInfo row on
     * flush.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "RemoteTenantInfoId", nullable = true)
    private RemoteTenantInfo remoteTenantInfo;

    /**
     * This side owns TenantToRemoteNode and has no cascade, so hosts must already be persisted
     * before they are linked. The list starts out null rather than empty.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TenantToRemoteNode",
            joinColumns = @JoinColumn(name = "TenantId", referencedColumnName = "Id"),
            inverseJoinColumns = @JoinColumn(name = "RemoteNodeId", referencedColumnName = "Id"))
    private List<TransporterHost> transporterHosts;

    /**
     * Only persist and merge cascade, so new labels are saved with the tenant, while deleting a
     * tenant removes its join rows but keeps the Label rows. The initial empty list keeps
     * getLabels non-null unless setLabels(null) is called.
     */
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, fetch = FetchType.EAGER)
    @JoinTable(name = "TenantToLabel",
            joinColumns = @JoinColumn(name = "TenantId", referencedColumnName = "Id"),
            inverseJoinColumns = @JoinColumn(name = "LabelId", referencedColumnName = "Id"))
    private List<Label> labels = new ArrayList<>();

    /**
     * Stores the given list itself, so later changes to that list change the mapped collection.
     */
    public Tenant setTransporterHosts(List<TransporterHost> transporterHosts) {
        this.transporterHosts = transporterHosts;
        return this;
    }

    /**
     * True only for REMOTE_TENANT; a null type yields false.
     */
    public boolean isRemoteTenant() {
        return TYPE.REMOTE_TENANT == type;
    }

    /**
     * Makes the desired contact data and license allocation the actual ones.
     */
    public Tenant applyEditChanges() {
        // Copies every desired field, nulls included. With name "A" and nameDesired "B", both
        // become "B"; with nameDesired null, the name is cleared. The desired values are kept, so
        // calling this twice changes nothing more.
        setName(nameDesired).setEmail(emailDesired).setPhone(phoneDesired).setWebsite(websiteDesired)
                .setAddress(addressDesired).setShowName(showNameDesired);
        // A tenant without a license allocation gets only its contact fields applied.
        if (licenseAllocationInfo != null) {
            licenseAllocationInfo.applyDesired();
        }
        return this;
    }

    /**
     * Drops the desired contact data and license allocation, putting the actual ones back.
     */
    public Tenant rollbackEditChanges() {
        // The mirror of applyEditChanges. With name "A" and nameDesired "B", both end up "A",
        // which discards the pending edit.
        setNameDesired(name).setEmailDesired(email).setPhoneDesired(phone).setWebsiteDesired(website)
                .setAddressDesired(address).setShowNameDesired(showName);
        // The license allocation is rolled back only when one is attached, just as in
        // applyEditChanges.
        if (licenseAllocationInfo != null) {
            licenseAllocationInfo.rollbackDesired();
        }
        return this;
    }

    @Override
    public String toString() {
        // Reads only plain columns, so printing a tenant never triggers loading of a lazy
        // association.
        return "Tenant{id=" + id + ", uuid='" + uuid + "', name='" + name + "', type=" + type + '}';
    }

    public Long getId() {
        return id;
    }

    public Tenant setId(Long id) {
        this.id = id;
        return this;
    }

    public String getUuid() {
        return uuid;
    }

    public Tenant setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public Tenant setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public Tenant setName(String name) {
        this.name = name;
        return this;
    }

    public String getNameDesired() {
        return nameDesired;
    }

    public Tenant setNameDesired(String nameDesired) {
        this.nameDesired = nameDesired;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Tenant setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getEmailDesired() {
        return emailDesired;
    }

    public Tenant setEmailDesired(String emailDesired) {
        this.emailDesired = emailDesired;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public Tenant setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public String getPhoneDesired() {
        return phoneDesired;
    }

    public Tenant setPhoneDesired(String phoneDesired) {
        this.phoneDesired = phoneDesired;
        return this;
    }

    public String getWebsite() {
        return website;
    }

    public Tenant setWebsite(String website) {
        this.website = website;
        return this;
    }

    public String getWebsiteDesired() {
        return websiteDesired;
    }

    public Tenant setWebsiteDesired(String websiteDesired) {
        this.websiteDesired = websiteDesired;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public Tenant setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getAddressDesired() {
        return addressDesired;
    }

    public Tenant setAddressDesired(String addressDesired) {
        this.addressDesired = addressDesired;
        return this;
    }

    public Boolean getShowName() {
        return showName;
    }

    public Tenant setShowName(Boolean showName) {
        this.showName = showName;
        return this;
    }

    public Boolean getShowNameDesired() {
        return showNameDesired;
    }

    public Tenant setShowNameDesired(Boolean showNameDesired) {
        this.showNameDesired = showNameDesired;
        return this;
    }

    public String getLogo() {
        return logo;
    }

    public Tenant setLogo(String logo) {
        this.logo = logo;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Tenant setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Tenant setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public Tenant setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public StatsInfo getStatsInfo() {
        return statsInfo;
    }

    public Tenant setStatsInfo(StatsInfo statsInfo) {
        this.statsInfo = statsInfo;
        return this;
    }

    public LicenseAllocationInfo getLicenseAllocationInfo() {
        return licenseAllocationInfo;
    }

    public Tenant setLicenseAllocationInfo(LicenseAllocationInfo licenseAllocationInfo) {
        this.licenseAllocationInfo = licenseAllocationInfo;
        return this;
    }

    public TenantInventoryReference getTenantInventoryReference() {
        return tenantInventoryReference;
    }

    public Tenant setTenantInventoryReference(TenantInventoryReference tenantInventoryReference) {
        this.tenantInventoryReference = tenantInventoryReference;
        return this;
    }

    public RemoteTenantInfo getRemoteTenantInfo() {
        return remoteTenantInfo;
    }

    public Tenant setRemoteTenantInfo(RemoteTenantInfo remoteTenantInfo) {
        this.remoteTenantInfo = remoteTenantInfo;
        return this;
    }

    public List<Label> getLabels() {
        return labels;
    }

    /**
     * Replaces the mapped collection with the given list reference, so null here makes getLabels
     * return null.
     */
    public Tenant setLabels(List<Label> labels) {
        this.labels = labels;
        return this;
    }
}
