/*
 * Creates, edits and rolls back S3-compatible discovery items, each method in a transaction that
 * rolls back on any Throwable. Edit and rollback take an exclusive lock on the item and release it
 * in a finally block. Whether an edit takes effect at once depends on the change status. While
 * creation is pending, or when the change is not critical, applyEditChanges runs immediately.
 * Otherwise the item is marked CHANGE_PENDING, refresh-all skips it, and rollback can revert the
 * edit.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.call.CreateDiscoveryItemRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.exception.S3CompatibleDiscoveryItemServiceException;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleStateInfo;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleDiscoveryItemService;
import com.company.product.hypervisors.s3compatible.discovery.core.util.S3CompatibleUtils;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ManageS3CompatibleDiscoveryItemOperation
        extends AbstractS3CompatibleDiscoveryOperation {
    @Autowired
    private S3CompatibleDiscoveryItemService s3CompatibleDiscoveryItemService;

    // init

    /**
     * Creates a new discovery item, does not refresh.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public S3CompatibleDiscoveryItem create(CreateDiscoveryItemRequest request) {
        //TODO : check params

        // create discovery item
        S3CompatibleDiscoveryItem di = new S3CompatibleDiscoveryItem()
                .setName(request.getName())
                .setEndpoint(request.getEndpoint())
                .setRegions(request.getRegions())
                .setAccessKey(request.getAccessKey())
                .setSecretAccessKey(request.getSecretAccessKey())
                .setStateInfo(S3CompatibleStateInfo.createAfterInitialCreationState())
                .setPinnedKey(request.getPinnedKey(), S3CompatibleUtils.getPublicIp(request.getEndpoint()))
                .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // A new item has its values applied at once, even though its state info still says
        // CREATE_PENDING.
        di.applyEditChanges();
        // The item and its state info are saved by separate calls, item first. The returned
        // instance replaces the local one.
        di = gr.save(di);
        gr.save(di.getStateInfo());
        return di;
    }

    /**
     * Editing essential parameters (endpoint) of existing discovery item.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public S3CompatibleDiscoveryItem update(CreateDiscoveryItemRequest request)
            throws LockServiceException {
        //TODO : check params

        LockResult lock = null;
        try {
            // The item from the request is reattached to the current session before it is locked
            // and modified.
            S3CompatibleDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // exclusive lock
            lock = lockExclusively(di, LockOwner.create(Lang.get("s3compatible.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);
            // update discovery item
            di
                    .setName(request.getName())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .setAccessKey(request.getAccessKey())
                    .setSecretAccessKey(request.getSecretAccessKey())
                    .setEndpoint(request.getEndpoint())
                    .setRegions(request.getRegions())
                    .setPinnedKey(request.getPinnedKey(), S3CompatibleUtils.getPublicIp(request.getEndpoint()))
                    .setIsAcceptNewCertificateAutomatically(request.getIsAcceptNewCertificateAutomatically())
                    .getStateInfo()
                    .setAlert(null);
            // handle dependents
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                // A newly created item has no settled values yet, so an edit simply replaces them.
                di.applyEditChanges(); // override completely and save to db (even if not ok!)
            } else {
                // For an existing item, a critical edit is held back as CHANGE_PENDING rather than
                // applied.
                if (di.areCriticalChanges()) {
                    di.getStateInfo().setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.CHANGE_PENDING);
                } else {
                    di.applyEditChanges();
                }
            }
            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        }
        finally {
            lockService.unlock(lock);
        }
    }

    /**
     * New items should be rolled back by deleting separately.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(S3CompatibleDiscoveryItem di)
            throws S3CompatibleDiscoveryItemServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // Items without pending changes return before a lock is taken; the finally block still
            // runs with lock null.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, LockOwner.create(Lang.get("s3compatible.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is reattached again once the lock is held, so the rollback works on it as
            // of that moment.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // The flush writes the reverted values before setState runs on the item.
            gr.saveAndFlush(di);
            s3CompatibleDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        }
        catch (Throwable t) {
            // Any failure, including a failure to get the lock, reaches callers as one exception
            // type.
            throw new S3CompatibleDiscoveryItemServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
    }
}
