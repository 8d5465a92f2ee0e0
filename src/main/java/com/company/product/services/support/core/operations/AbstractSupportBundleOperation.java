/*
 * Shared base for support bundle operations, holding injected services and helpers that subclasses
 * combine: locking a bundle exclusively or shared under a named owner, registering a
 * progress-tracked operation under the bundle's vid, and cancelling a bundle by resetting or
 * deleting it.
 */
package com.company.product.services.support.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AbstractSupportBundleOperation {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected SupportBundleService supportBundleService;

    @Autowired
    protected GenericResolver gr;

    /**
     * A bundle that already has a file name is kept and returned to READY; one without a file name
     * has nothing to keep, so its row is removed and flushed at once.
     */
    protected void cancelSupportBundle(SupportBundle sb) throws SupportBundleServiceException {
        if (sb.getFilename() != null) {
            supportBundleService.updateState(sb, SupportBundle.STATE.READY);
        } else {
            gr.removeAndFlush(sb);
        }
    }

    protected Operation registerOperation(SupportBundle sb) throws DuplicateOperationException {
        // Progress runs from 0 to 100, and the callback ignores each update, so progress is not
        // forwarded anywhere from here.
        ProgressListener pl = ProgressListener.create(0, 100, progress -> {
        });
        Operation operation = new Operation(
                Lang.get("services.support.operation.create"),
                pl);
        // Registration is keyed by the bundle's vid, the same key
        // ManageSupportBundleOperation.cancel looks up with getUnique to stop an operation; a
        // DuplicateOperationException from registerUnique propagates to the caller.
        operationService.registerUnique(InventoryTypeService.toVid(sb), operation);
        return operation;
    }

    protected LockResult lockExclusively(SupportBundle sb, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        LockResult lock = lockService.lock(LockRequest.exclusive(sb, owner, true, lockReason));
        // The lock result is returned only after LockUtils.assertLocked has checked it, so callers
        // receive the value assertLocked gives back; lockShared below follows the same pattern
        // with a shared request.
        return LockUtils.assertLocked(lock);
    }

    protected LockResult lockShared(SupportBundle sb, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        LockResult lock = lockService.lock(LockRequest.shared(sb, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.support.lock.owner.base", actionName));
    }
}
