/*
 * A partition of a mounted disk, with its uuid, type, size, mount state, and either its files or
 * the paths it is reached by.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountPartition extends NamedRestorableItem {
    private String uuid;
    private String type;
    private boolean mounted;
    private long size;
    private VirtualMountFile[] files;
    private String label;
    private String mountPath;
    private String volumePath;
    private String patchedVolumePath;
    /**
     * No constructor sets the device; only its setter does.
     */
    private String device;

    /**
     * Leaves the label and all paths null.
     */
    public VirtualMountPartition(String uuid, String type, boolean mounted, long size, VirtualMountFile[] files) {
        this.uuid = uuid;
        this.type = type;
        this.mounted = mounted;
        this.size = size;
        this.files = files;
    }

    /**
     * Calls the five-argument constructor with files null, then adds the label and the three
     * paths.
     */
    public VirtualMountPartition(String uuid, String type, boolean mounted, long size, String label, String mountPath, String volumePath,
                                 String patchedVolumePath) {
        this(uuid, type, mounted, size, (VirtualMountFile[]) null);
        this.label = label;
        this.mountPath = mountPath;
        this.volumePath = volumePath;
        this.patchedVolumePath = patchedVolumePath;
    }
}
