/*
 * Caches tape device plugin services per tenant, keyed by id, and leaves the actual lookups to
 * subclasses. Every access to the cache is synchronized on the single tenantLocal holder, so
 * concurrent callers are serialized.
 */
package com.company.product.services.tape.device.core;

import com.company.product.api.plugin.features.tape.TapeDevicePluginService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.tape.core.TapeServiceException;

import java.util.HashMap;
import java.util.Map;

public abstract class TapeDevicePluginServiceCacheable {

    private final TenantLocal<Map<Long, TapeDevicePluginService>> tenantLocal = new TenantLocal<Map<Long, TapeDevicePluginService>>() {
        @Override
        protected Map<Long, TapeDevicePluginService> initialValue() {
            // Each new map starts empty, with an initial capacity of zero.
            return new HashMap<Long, TapeDevicePluginService>(0);
        }
    };

    protected <T extends TapeDevicePluginService> T getService(Long id, boolean desiredValue, boolean removeCurrent) throws TapeServiceException {
        synchronized (tenantLocal) {
            Map<Long, TapeDevicePluginService> tenantMap = tenantLocal.get();
            // removeCurrent or desiredValue forces a new lookup that replaces the cached entry. A
            // cached null is looked up again. Only a plain request is served from the cache.
            if (removeCurrent || desiredValue || tenantMap.get(id) == null) {
                // A desired-value lookup also replaces the cache entry, so after getService(7,
                // true, false) a plain getService(7, false, false) returns that desired-value
                // service.
                TapeDevicePluginService pluginService = desiredValue ? getDesiredValueSpecificService(id) : getSpecificService(id);
                tenantMap.put(id, pluginService);
                // The cast is unchecked here; a caller expecting the wrong subtype fails with
                // ClassCastException at its own assignment.
                return (T) pluginService;
            } else {
                return (T) tenantMap.get(id);
            }
        }
    }

    protected abstract <T extends TapeDevicePluginService> T getSpecificService(Long id) throws TapeServiceException;

    protected abstract <T extends TapeDevicePluginService> T getDesiredValueSpecificService(Long id) throws TapeServiceException;

    /**
     * Drops the cached map held by tenantLocal, under the same lock that getService uses.
     */
    public void removeTenantServices() {
        synchronized (tenantLocal) {
            tenantLocal.remove();
        }
    }

}
