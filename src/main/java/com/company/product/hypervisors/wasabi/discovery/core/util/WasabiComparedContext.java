/*
 * Holds the three results of DiscoveryUtils.compare: the contexts of entities to insert, to update
 * and to delete. Each setter returns this so the three can be set in one chained expression, which
 * is why unused return values are not flagged.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

@SuppressWarnings({"UnusedReturnValue"})
public class WasabiComparedContext {

    private WasabiDiscoveryContext insertContext;
    private WasabiDiscoveryContext updateContext;
    private WasabiDiscoveryContext deleteContext;

    public WasabiDiscoveryContext getInsertContext() {
        return insertContext;
    }

    public WasabiComparedContext setInsertContext(WasabiDiscoveryContext insertContext) {
        this.insertContext = insertContext;
        return this;
    }

    public WasabiDiscoveryContext getUpdateContext() {
        return updateContext;
    }

    public WasabiComparedContext setUpdateContext(WasabiDiscoveryContext updateContext) {
        this.updateContext = updateContext;
        return this;
    }

    public WasabiDiscoveryContext getDeleteContext() {
        return deleteContext;
    }

    public WasabiComparedContext setDeleteContext(WasabiDiscoveryContext deleteContext) {
        this.deleteContext = deleteContext;
        return this;
    }


}
