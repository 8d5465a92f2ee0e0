/*
 * Supplies the shared plumbing the tenant operations build on: injected services for entity
 * access, background tasks, locking and alerting, plus helpers that queue a named task, build a
 * lock owner from an action name and take an exclusive lock on a tenant. Subclasses call enqueue
 * for asynchronous work and lockExclusively before changing a tenant, keeping the returned
 * LockResult so they can hand it to unlock later.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base class for multitenancy operations
 *
 */
public abstract class AbstractTenantOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected LockService lockService;

    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    /**
     * The task name is a message key resolved through Lang before queueing, and the closure is
     * queued with the account info built by BasicAccountInfo.create().
     */
    protected void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.mt.lock.owner.base", actionName));
    }

    /**
     * Shortcut that always binds the lock to the current thread.
     */
    protected LockResult lockExclusively(Tenant tenant, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        return lockExclusively(tenant, owner, true, lockReason);
    }

    protected LockResult lockExclusively(Tenant tenant, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // The raw lock result is passed through LockUtils.assertLocked, and its return value is
        // what callers keep and later release.
        LockResult lock = lockService.lock(LockRequest.exclusive(tenant, owner, bindToThread, lockReason));
        return LockUtils.assertLocked(lock);
    }
}
