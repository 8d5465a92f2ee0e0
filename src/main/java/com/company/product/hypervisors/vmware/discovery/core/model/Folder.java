/*
 * Maps a vCenter folder to a cached JPA row. Its lazy many-to-one links place it in the inventory
 * tree under a parent folder, a datacenter or the vCenter itself. getParent picks the nearest of
 * these, and getDiscoveryItem takes the discovery item from the datacenter or, when there is none,
 * from the vCenter. The condition drives isAccessible, and Lombok supplies chained accessors for
 * the other fields.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.core.model.Hierarchical;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A folder of a datacenter (of hosts or of virtual machines) or of the root of a vCenter (of datacenters).
 */
@Entity(name = "VmwareFolder")
@Table(name = "vmware_Folders")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Folder implements Hierarchical, DiscoveryItemAware<VmwareDiscoveryItem>, DatacenterAware {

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
    private VmwareConstants.FOLDER_TYPE type;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * Null for a folder at the top of its datacenter or vCenter; when it is set, getParent returns
     * it and ignores datacenter and virtualCenter.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentFolderId")
    private Folder folder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DatacenterId")
    private Datacenter datacenter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VcHostId")
    private VirtualCenter virtualCenter;


    @Override
    public VmwareDiscoveryItem getDiscoveryItem() {
        // At least one of datacenter and virtualCenter must be set, or this throws
        // NullPointerException. The call also initializes a lazy proxy, so the session must still
        // be open.
        return datacenter != null ? datacenter.getDiscoveryItem() : virtualCenter.getDiscoveryItem();
    }

    @Override
    public Hierarchical getParent() {
        // The nearest owner wins: a folder nested in another folder reports that folder even when
        // datacenter is also set. The result is null only when all three links are null.
        return folder != null ? folder : datacenter != null ? datacenter : virtualCenter;
    }

    @Override
    public boolean isAccessible() {
        // A condition that was never set counts as accessible.
        return condition == null || condition.isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Written by hand, so Lombok generates no chained form; this setter returns void and
        // cannot sit in a setter chain.
        this.condition = condition;
    }
}
