/*
 * What an open, prepare or mount returns: the savepoint's disks and the database files found on
 * them.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountOpenResult extends Result {
    private VirtualMountDisk[] disks;
    /**
     * Any of these arrays may be null, as the constructor stores what it gets.
     */
    private VirtualMountFile[] databases;

    public VirtualMountOpenResult(VirtualMountDisk[] disks, VirtualMountFile[] databases) {
        this.disks = disks;
        this.databases = databases;
    }
}
