/*
 * A plugin service implements this to remove objects a job left behind, one request per object.
 */
package com.company.product.api.plugin.features.volatiles;

import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A plugin service that can remove the temporary objects (snapshots, mounted disks, pending
 * requests) a job left behind.
 */
public interface SupportsVolatileObjectProcessing {

    /**
     * Reports a failure as GenericException.
     */
    void remove(RemoveVolatileObjectRequest request) throws GenericException;
}
