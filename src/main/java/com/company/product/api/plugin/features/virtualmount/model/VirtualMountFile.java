/*
 * A file on a mounted disk, built in one call from its name, size, path and modified time.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import lombok.ToString;

@ToString(callSuper = true)
public class VirtualMountFile extends VirtualMountFsObject {

    /**
     * Fills the inherited fields through their setters, as VirtualMountFsObject has no constructor
     * that takes them.
     */
    public VirtualMountFile(String name, long size, String path, long modified) {
        setName(name);
        setSize(size);
        setPath(path);
        setModified(modified);
    }
}
