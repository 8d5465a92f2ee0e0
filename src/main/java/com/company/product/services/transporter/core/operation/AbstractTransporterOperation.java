/*
 * Base class holding what all transporter operations share. It supplies the injected resolver,
 * alerter, lock service and host services, and the lookup of a host's type-specific integration.
 * Three lock helpers differ only in retry policy and target: a single attempt on a host, default
 * retries on a host, or caller-chosen retries on a free-form identifier. Subclasses take a lock
 * through these helpers and release it themselves through lockService.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/**
 * Shared dependencies and locking of transporter operations. They are field-injected, so
 * subclasses only get them when created as Spring beans.
 */
public abstract class AbstractTransporterOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected TransporterHostService transporterHostService;

    /**
     * Lazy, since TransporterService itself is built from the operations.
     */
    @Autowired
    @Lazy
    protected TransporterService transporterService;

    /**
     * Static so subclasses can build constant lock owners in static fields.
     */
    protected static LockOwner toLockOwner(String name) {
        return LockOwner.create(name);
    }

    /**
     * The integration of the host's type.
     */
    protected TransporterServiceIntegration getIntegration(TransporterHost th) {
        // The integrations are looked up on every call and indexed by the host's type.
        return integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).get(th.getType());
    }

    /**
     * Locks the host itself, once, failing when someone else holds it.
     */
    protected LockResult lockObjectOnlyExclusively(TransporterHost th, LockOwner owner, LOCK_REASON reason) {
        return lockService.lock(LockRequest.exclusive(th, owner, true, reason));
    }

    /**
     * Locks the host, retrying with the lock service's default count and delay while it is held.
     */
    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, LOCK_REASON reason) {
        // Same exclusive host lock as lockObjectOnlyExclusively, but waits out a short hold
        // instead of failing at once.
        return lockService.lock(LockRequest.exclusive(th, owner, true, LockService.DEFAULT_RETRY_COUNT, LockService.DEFAULT_RETRY_DELAY, reason));
    }

    protected LockResult lockIdentifierExclusively(String identifier, LockOwner owner, int retryCount, int retryDelay, LOCK_REASON reason) {
        // Locks a name instead of a host, so work that has no host object can still be serialized;
        // the caller picks the retries.
        return lockService.lock(LockRequest.exclusive(identifier, owner, retryCount, retryDelay, reason));
    }
}
