/*
 * Maps a datastore row and reports it through the generic storage and monitoring interfaces. Size
 * figures come from two stored counts: consumed and allocated are both capacity less free space,
 * compression and deduplication are fixed off, and online and state both follow the condition. Its
 * discovery item comes through the datacenter, while its parent is the datastore cluster when it
 * has one.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

import java.util.List;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A datastore of a datacenter, in a datastore cluster or not; readOnlyHostMorIds are the hosts that mount it read-only.
 */
@Entity(name = "VmwareDatastore")
@Table(name = "vmware_Datastores")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Datastore implements Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem>, DatacenterAware, Storage, ItemMonitorable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "MorId")
    private String morId;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Type")
    private String type;

    @Basic
    @Column(name = "Url")
    private String url;

    /**
     * Primitive longs, so a new datastore holds 0 for both until set, and the size figures below
     * then read 0.
     */
    @Basic
    @Column(name = "Capacity")
    private long capacity;

    @Basic
    @Column(name = "FreeSpace")
    private long freeSpace;

    @Basic
    @Column(name = "StorageDeviceUuid")
    private String storageDeviceUuid;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    /**
     * Added and Updated persist as millisecond counts in long columns through the named Hibernate
     * type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId")
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatastoreClusterId")
    private DatastoreCluster datastoreCluster;

    /**
     * Loaded eagerly with its own select per datastore, so the list is readable after the session
     * closes.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "vmware_DatastoreReadOnlyHostMorIds", joinColumns = @JoinColumn(name = "DatastoreId"))
    @Column(name = "HostMorId")
    private List<String> readOnlyHostMorIds;


    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // Needs datacenter set; with none this throws NullPointerException, unlike getLocationName
        // which returns null.
        return datacenter.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        // A datastore inside a datastore cluster reports the cluster as parent, else the
        // datacenter.
        return datastoreCluster != null ? datastoreCluster : datacenter;
    }

    @Override
    public boolean isAccessible() {
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public boolean isOnline() {
        // Online means exactly accessible: a null or normal condition.
        return isAccessible();
    }

    @Override
    public int getCompressionRatio() {
        // No ratio is tracked, so both ratios report 0.
        return 0;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public long getConsumed() {
        // Example: capacity 1000 and free space 250 give 750; the same value is returned as
        // allocated.
        return capacity - freeSpace;
    }

    @Override
    public long getAllocated() {
        return capacity - freeSpace;
    }

    @Override
    public Storage.COMPRESSION getCompression() {
        return Storage.COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        // A non-null false, so callers never see an unknown deduplication flag.
        return false;
    }

    @Override
    public String getTypeName() {
        // The display name is looked up by message key through Lang on each call.
        return Lang.get("vmware.storage.type.datastore");
    }

    @Override
    public String getLocationName() {
        // Returns null rather than failing when no datacenter is linked.
        return datacenter == null ? null : datacenter.getName();
    }

    @Override
    public Stateful.STATE getState() {
        // Maps accessible to OK and everything else to INACCESSIBLE; no other state is reported.
        return isAccessible() ? Stateful.STATE.OK : Stateful.STATE.INACCESSIBLE;
    }
}
