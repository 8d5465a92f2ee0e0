/*
 * A disk in a file level session, with its uuid, disk type, size and partitions; its name is held
 * by NamedRestorableItem.
 */
package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class FlrDisk extends NamedRestorableItem {
    private String uuid;
    private DISK_TYPE type;
    private Long size;
    private FlrPartition[] partitions;

    public FlrDisk(String uuid, Long size, FlrPartition[] partitions) {
        // The short form for a physical disk, which passes a null name and DISK_TYPE.PHY. For
        // example, new FlrDisk(u, 10L, parts) has type PHY and no name.
        this(uuid, null, DISK_TYPE.PHY, size, partitions);
    }

    public FlrDisk(String uuid, String name, DISK_TYPE type, Long size, FlrPartition[] partitions) {
        this.uuid = uuid;
        setName(name);
        this.type = type;
        this.size = size;
        this.partitions = partitions;
    }

    public enum DISK_TYPE {
        PHY,
        LVM,
        LDM
    }
}
