/*
 * A disk of the savepoint: its uuid, type, size in bytes and partitions. The target name is set
 * only through its setter.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A disk of the savepoint; the target name is how the disk is known on the transporter it is
 * mounted on.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountDisk extends NamedRestorableItem {
    private String uuid;
    private DISK_TYPE type;
    private long size;
    private VirtualMountPartition[] partitions;
    private String targetName;

    /**
     * The type always starts as PHY; a disk of another type needs setType afterwards.
     */
    public VirtualMountDisk(String uuid, long size, VirtualMountPartition[] partitions) {
        this.uuid = uuid;
        this.type = DISK_TYPE.PHY;
        this.size = size;
        this.partitions = partitions;
    }

    /**
     * PHY is the only type the constructor sets.
     */
    public enum DISK_TYPE {
        PHY,
        LVM,
        LDM
    }
}
