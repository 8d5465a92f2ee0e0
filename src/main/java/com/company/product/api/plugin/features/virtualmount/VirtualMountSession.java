/*
 * Session contract for mounting a savepoint's disks on a transporter, then browsing and searching
 * them. A caller either opens in one step, or prepares and then mounts the disks it picked. The
 * mount request carries the prepare's request id and the selected disk uuids. Every call but
 * setDestination and close can throw GenericException.
 */
package com.company.product.api.plugin.features.virtualmount;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchResult;
import com.company.product.api.plugin.misc.GenericException;

/**
 * Mounts the disks of a savepoint on a transporter, for restores that read them directly.
 */
public interface VirtualMountSession {

    /**
     * Opens in one step; the result holds the disks and any application databases found.
     */
    VirtualMountOpenResult open(VirtualMountOpenRequest request) throws GenericException;

    /**
     * Makes the disks ready to be mounted, without mounting them.
     */
    VirtualMountOpenResult prepare(VirtualMountOpenRequest request) throws GenericException;

    /**
     * Takes a request built with the prepare's request id and the uuids of the disks to mount.
     */
    VirtualMountOpenResult mount(VirtualMountOpenRequest request) throws GenericException;

    VirtualMountListResult list(ListRequest request) throws GenericException;

    /**
     * Results come back in pages; the result's hasMore flag tells whether more matches remain.
     */
    VirtualMountSearchResult search(VirtualMountSearchRequest request) throws GenericException;

    /**
     * Sets the transporter the disks are mounted on.
     */
    void setDestination(TransporterHostInfo destination);

    /**
     * Declares no checked exception, so it cannot report a failure through GenericException.
     */
    void close();
}
