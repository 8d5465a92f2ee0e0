/*
 * A folder is a VirtualMountFile that also holds the files under it, so it can stand wherever a
 * file is expected.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountFolder extends VirtualMountFile {
    private VirtualMountFile[] children;

    /**
     * Passes null as the path, so a folder built this way has no path until setPath is called.
     */
    public VirtualMountFolder(String name, long size, long modified, VirtualMountFile[] children) {
        super(name, size, null, modified);
        this.children = children;
    }
}
