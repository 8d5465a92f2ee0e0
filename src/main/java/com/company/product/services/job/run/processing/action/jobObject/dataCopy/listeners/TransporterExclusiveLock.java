/*
 * Gives exclusive access to one transporter host through the plugin Lock interface. The lock is
 * keyed by the host's runtime UUID, and the owner is named with a localized string. lock asks for
 * an exclusive lock with retries and keeps the result. unlock passes that result back to the
 * service, so lock must have succeeded first.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

public class TransporterExclusiveLock implements Lock {

    private LockService lockService;
    private LockResult lockResult;
    private LockingConstants.LOCK_REASON lockReason;
    private final static int RETRY_COUNT = 180;
    private final static int RETRY_DELAY = 10000;
    private String lockIdentifier;

    public static TransporterExclusiveLock createLock(LockService lockService, TransporterHost th, LockingConstants.LOCK_REASON lockReason) {
        return new TransporterExclusiveLock(lockService, th, lockReason);
    }

    public TransporterExclusiveLock(LockService lockService, TransporterHost th, LockingConstants.LOCK_REASON lockReason) {
        this.lockService = lockService;
        this.lockIdentifier = getLockIdentifier(th);
        this.lockReason = lockReason;
    }

    /**
     * A new owner is created on every call from the same localized text, and the retry count and
     * delay are passed to the service unchanged. A failed result becomes LockException, and
     * lockResult is stored only on success.
     */
    public void lock() throws LockException {
        LockRequest lockRequest = LockRequest.exclusive(lockIdentifier, LockOwner.create(Lang.get("services.transporter.lock.plugin.api")), RETRY_COUNT, RETRY_DELAY, lockReason);
        LockResult lockResult = lockService.lock(lockRequest);
        try {
            LockUtils.assertLocked(lockResult);
        } catch (LockServiceException e) {
            throw new LockException(e);
        }
        this.lockResult = lockResult;
    }

    /**
     * Releases with the result stored by the last successful lock.
     */
    public void unlock() {
        lockService.unlock(lockResult);
    }

    /**
     * Uses the host's runtime UUID with no prefix. The UUID is read at construction, so the
     * runtime info must already be present then.
     */
    private String getLockIdentifier(TransporterHost th) {
        return th.getRuntimeInfo().getUuid();
    }
}
