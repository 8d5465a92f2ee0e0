/*
 * A partition inside an FlrDisk, with its uuid, type, mount state and several paths.
 */
package com.company.product.api.plugin.features.flr.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A partition of a disk; its name is the volume label, if any.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class FlrPartition extends FlrFsObject {
    private String uuid;
    private String type;
    private boolean mounted;
    private String mountPath;
    private String volumePath;
    private String patchedVolumePath;
    private String devicePath;

    /**
     * Sets only uuid, type, mounted and size. mountPath, volumePath, patchedVolumePath and
     * devicePath stay null until their setters run.
     */
    public FlrPartition(String uuid, String type, boolean mounted, Long size) {
        this.uuid = uuid;
        this.type = type;
        this.mounted = mounted;
        setSize(size);
    }
}
