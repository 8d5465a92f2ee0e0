/*
 * Shared fields of every file system object on a mounted disk: its path, size and modified time.
 * Files and folders are built on this type.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A file system object on a mounted disk. Sizes are in bytes and times in seconds since the epoch.
 */
@ToString(callSuper = true)
@Getter
@Setter
@Accessors(chain = true)
public abstract class VirtualMountFsObject extends NamedRestorableItem {
    private String path;
    private long size;
    /**
     * Primitive, so it reads as 0 until set.
     */
    private long modified;
}
