/*
 * Records when each transporter was last released from an object lock, so callers can read that
 * time through getLastAccessTime. Event listeners feed the data: a lock event clears a
 * transporter's entry, an unlock event stamps it with the current time, and a removal event drops
 * it. Tenant disable and tenant remove discard a tenant's whole map by tenant id. Every read and
 * write goes through the single LOCK monitor, and the listeners are registered with the alerter on
 * master-tenant startup.
 */
package com.company.product.services.transporter.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.transporter.core.event.TransporterRemovedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.event.ObjectLockedEvent;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Thread safe.
 * NOTE. Reacts to lock and removal events through {@link EventListener} methods.
 *
 */
@Service
public class TransporterAccessMonitorService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    // Synchronization lock.
    private final Object LOCK = new Object();
    /**
     * Map from transporter id to last unlock time, created empty by initialValue the first time it
     * is asked for; removeAllTenantData drops it by tenant id.
     */
    private TenantLocal<Map<Long, DateTime>> lastAccessTimeMap = new TenantLocal<Map<Long, DateTime>>() {
        @Override
        protected Map<Long, DateTime> initialValue() {
            return new HashMap<>();
        }
    };

    public TransporterAccessMonitorService() {
    }

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant() && request.isStartup()) {
            // Registration happens only when the master tenant starts up, so enabling other
            // tenants does not add the listeners again.
            alerter.addListenersForInstance(this);
        }
    }

    @Override
    public void tenantDisable(final TenantLifecycleRequest request) throws Exception {
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(final TenantRemoveLifecycleRequest request) {
        removeAllTenantData(request.getTid());
    }

    private void removeAllTenantData(String tid) {
        synchronized (LOCK) {
            lastAccessTimeMap.remove(tid);
        }
    }

    @EventListener
    private void onObjectLocked(final ObjectLockedEvent event) {
        final LockMetadata lm = event.getLockMetadata();
        if (ResourceConstants.TYPE.TRANSPORTER.equals(lm.getLockResult().getType())) {
            synchronized (LOCK) {
                // While a transporter is locked it has no entry, so getLastAccessTime returns null
                // for it until the matching unlock event arrives.
                lastAccessTimeMap.get().remove(lm.getLockResult().getId());
            }
        }
    }

    @EventListener
    private void onObjectUnlocked(final ObjectUnlockedEvent event) {
        final LockMetadata lm = event.getLockMetadata();
        if (ResourceConstants.TYPE.TRANSPORTER.equals(lm.getLockResult().getType())) {
            synchronized (LOCK) {
                // Stamping on unlock makes the stored value the time the transporter was last
                // released, replacing any earlier value.
                lastAccessTimeMap.get().put(lm.getLockResult().getId(), DatetimeUtils.getCurrentDatetime());
            }
        }
    }

    @EventListener
    private void onTransporterRemoved(final TransporterRemovedEvent event) {
        synchronized (LOCK) {
            // The event's LParam is used as the transporter id key.
            lastAccessTimeMap.get().remove(event.getLParam());
        }
    }

    /**
     * Returns last access time for the given TransporterHost.
     * This method is thread-safe, but the access time may become irrelevant right after the return statement due to set access which may occur in a different thread.
     *
     */
    public DateTime getLastAccessTime(final TransporterHost th) {
        synchronized (LOCK) {
            // containsKey and get both run under LOCK, so no listener can change the entry between
            // them; an id with no entry yields null.
            return lastAccessTimeMap.get().containsKey(th.getId()) ? lastAccessTimeMap.get().get(th.getId()) : null;
        }
    }

}
