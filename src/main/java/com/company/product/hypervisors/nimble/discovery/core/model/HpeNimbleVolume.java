/*
 * Records one volume found on a Nimble discovery item: its identifier from the storage API, its
 * name, serial number and snapshot count, and a link to the owning item. The item is its parent in
 * the shared hierarchy, so its accessibility and condition follow that item's state record. The
 * device type is fixed to HPE_NIMBLE whatever the item's own TYPE is.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "hpenimble_Volumes")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HpeNimbleVolume implements StorageSnapshotVolume {

    /**
     * Matches the discoveryItem field name.
     */
    public static final String DISCOVERY_ITEM_COLUMN = "discoveryItem";
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "ApiVolumeId", nullable = false)
    private String apiVolumeId;
    @Column(name = "Name", nullable = false)
    private String name;
    /**
     * Eager fetch loads the item with the volume, which isAccessible and getCondition rely on. No
     * cascade is set, so saving a volume does not save its item.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId")
    private HpeNimbleDiscoveryItem discoveryItem;
    @Column(name = "SerialNumber", nullable = false)
    private String serialNumber;
    /**
     * Starts at zero to meet the non-null column.
     */
    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount = 0;


    public Hierarchical getParent() {
        return this.discoveryItem;
    }

    /**
     * Delegates to the item; a volume with no item set throws NullPointerException here and in
     * getCondition.
     */
    public boolean isAccessible() {
        return this.discoveryItem.isAccessible();
    }

    public Hierarchical.CONDITION getCondition() {
        return this.getParent().getCondition();
    }

    /**
     * Condition comes from the parent item, so a set request is silently ignored; the item itself
     * throws instead.
     */
    public void setCondition(Hierarchical.CONDITION condition) {
        // nothing todo
    }

    /**
     * Returns the same field as getName.
     */
    public String getVolumeName() {
        return this.name;
    }

    public CommonConstants.StorageSnapshotDeviceType getDeviceType() {
        return CommonConstants.StorageSnapshotDeviceType.HPE_NIMBLE;
    }

    public Long getId() {
        return this.id;
    }

    public String getApiVolumeId() {
        return this.apiVolumeId;
    }

    public String getName() {
        return this.name;
    }

    public HpeNimbleDiscoveryItem getDiscoveryItem() {
        return this.discoveryItem;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public Integer getSnapshotCount() {
        return this.snapshotCount;
    }

    public HpeNimbleVolume setId(Long id) {
        this.id = id;
        return this;
    }

    public HpeNimbleVolume setApiVolumeId(String apiVolumeId) {
        this.apiVolumeId = apiVolumeId;
        return this;
    }

    public HpeNimbleVolume setName(String name) {
        this.name = name;
        return this;
    }

    public HpeNimbleVolume setDiscoveryItem(HpeNimbleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public HpeNimbleVolume setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public HpeNimbleVolume setSnapshotCount(Integer snapshotCount) {
        this.snapshotCount = snapshotCount;
        return this;
    }
}
