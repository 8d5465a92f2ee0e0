/*
 * Gives discovery operations two shared steps: picking the discovery integration registered for an
 * item's hypervisor type, and taking an exclusive lock on an item. The integration is looked up on
 * each call by the type info of the item instance. The lock call retries inside the lock service
 * before LockUtils.assertLocked turns a refused lock into a LockServiceException. Subclasses use
 * the injected resolver, alerter, lock service and tenant inventory service directly.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.integration.HypervisorDiscoveryIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Shared dependencies and locking of the discovery operations. They are field-injected, so
 * subclasses only get them when created as Spring beans.
 */
public abstract class AbstractDiscoveryOperation {

    @Autowired
    protected GenericResolver gr;

    /**
     * Qualified so that discovery operations log to the discovery alerter and not to another
     * Alerter bean.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * The discovery integration of the item's hypervisor type.
     */
    protected HypervisorDiscoveryIntegration getIntegration(Identifiable item) {
        // The hypervisor type comes from the type info of the item instance; the integration map
        // is fetched anew on every call.
        return integrationLocatorService.getIntegrations(HypervisorDiscoveryIntegration.class)
                .get(InventoryTypeService.getTypeInfoFromInstance(item).getHvType());
    }

    /**
     * Locks the item, retrying with the lock service's default count and delay while it is held,
     * and fails naming the blocking activity when the lock is not granted.
     */
    protected LockResult lockExclusively(Identifiable item, LockOwner owner, LOCK_REASON reason) throws LockServiceException {
        // The lock request carries the caller's owner and reason, and the result is returned only
        // after assertLocked has checked it.
        return LockUtils.assertLocked(lockService.lock(LockRequest.exclusive(item, owner, true,
                LockService.DEFAULT_RETRY_COUNT, LockService.DEFAULT_RETRY_DELAY, reason)));
    }
}
