/*
 * Persists a backed-up NAS share: its path, protocol, capacity and condition. It links lazily to
 * its NasDiscoveryItem and an optional NasGroup. It identifies itself to licensing as one unit
 * keyed by uuid, and it reports accessibility from both its own condition and its discovery item.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;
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
 * The share of a NAS discovery item as jobs back it up: its path, protocol and size.
 */
@Entity(name = "NasFileShare")
@Table(name = NasConstants.TABLE_FILE_SHARE)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NasFileShare implements SourceItem, DiscoveryItemAware<NasDiscoveryItem> {

    /**
     * Declared separately from NasDiscoveryItem.CONNECTION_TYPE, so values must be mapped between
     * the two by name.
     */
    public enum CONNECTION_TYPE {
        CIFS, NFS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    /**
     * Used as the licensing key in getLicensedUnitIdentifiers.
     */
    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Path")
    private String path;

    @Basic
    @Column(name = "ConnectionType")
    private CONNECTION_TYPE connectionType;

    /**
     * In kilobytes, as the last backup found it.
     */
    @Basic
    @Column(name = "Capacity")
    private Long capacity;

    @Basic
    @Column(name = "Condition")
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Lazily loaded, so reading it outside an open session may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId")
    private NasDiscoveryItem discoveryItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId")
    private NasGroup group;


    /**
     * A share is licensed as one unit, known by its uuid.
     */
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // String.valueOf turns a null uuid into the text "null" rather than throwing.
        return CollectionUtils.set(new LicensedUnitIdentifier(CommonConstants.HvType.NAS, NasConstants.TYPE.FILE_SHARE.name(), String.valueOf(uuid), name,
                InventoryTypeService.toVid(this)));
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NAS;
    }

    @Override
    public Hierarchical getParent() {
        // The group, when set, takes precedence over the discovery item as parent.
        return group != null ? group : discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        // A null condition or a missing discovery item does not block access. Otherwise both this
        // share and its discovery item must be accessible.
        return (condition == null || condition.isNormal()) && (discoveryItem == null || discoveryItem.isAccessible());
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Unlike NasDiscoveryItem, this entity stores its condition directly.
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Omits capacity, uuid, timestamps and related entities, so printing triggers no lazy
        // loading.
        return "NasFileShare{id=" + id + ", name='" + name + "', path='" + path + "', connectionType=" + connectionType + ", condition=" + condition + '}';
    }
}
