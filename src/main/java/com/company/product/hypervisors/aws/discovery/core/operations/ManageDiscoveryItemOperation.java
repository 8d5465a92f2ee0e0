/*
 * Creates, edits and rolls back AWS discovery items, each in a transaction that rolls back on any
 * Throwable. Edits are staged as pending changes on the item. create applies them at once. update
 * applies them at once unless the changes are critical on an item that already exists; in that
 * case the item is marked CHANGE_PENDING. rollback throws pending changes away and sets the state
 * to OK through AwsDiscoveryItemService. update and rollback take an exclusive lock on the item
 * before changing it and release it in finally. The item and its StateInfo are saved one after the
 * other.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.UpdateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.services.AwsDiscoveryItemService;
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

@Component("AwsManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractAwsDiscoveryOperation {
    @Autowired
    AwsDiscoveryItemService awsDiscoveryItemService;

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public AwsDiscoveryItem create(final CreateAwsDiscoveryItemRequest request) {
        // A new item starts in the state after initial creation, with its added and updated times
        // both set to now and modification allowed.
        AwsDiscoveryItem di = new AwsDiscoveryItem().
                setName(request.getName()).setType(request.getType()).setRegions(request.getRegions()).
                setAccessKey(request.getAccessKey()).
                setSecretAccessKey(request.getSecretAccessKey()).
                setStateInfo(StateInfo.createAfterInitialCreationState()).
                setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setUpdated(DatetimeUtils.getCurrentDatetime());
        // The pending changes of a new item are applied directly
        di.applyEditChanges();
        // The saved instance returned by save is the one whose StateInfo is saved next and which
        // is returned to the caller.
        di = gr.save(di);
        gr.save(di.getStateInfo());
        return di;
    }

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public AwsDiscoveryItem update(final UpdateAwsDiscoveryItemRequest request) throws LockServiceException {
        LockResult lock = null;
        try {
            // The item is reattached before it is locked, so the lock is taken on the persistent
            // item.
            AwsDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("aws.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);
            // Any edit clears the item's current alert. Name, access key and regions are always
            // replaced.
            di.setName(request.getName()).setAccessKey(request.getAccessKey()).setRegions(request.getRegions()).
                    setUpdated(DatetimeUtils.getCurrentDatetime()).getStateInfo().setAlert(null);
            // A null secret access key keeps the stored secret.
            if (request.getSecretAccessKey() != null) {
                di.setSecretAccessKey(request.getSecretAccessKey());
            }
            // Only while creation is still pending can the type change and the changes be applied
            // at once. After that, critical changes wait as CHANGE_PENDING, and other changes are
            // applied directly.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.setType(request.getType());
                di.applyEditChanges();
            }
            else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }
            else {
                di.applyEditChanges();
            }
            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        } finally {
            // Runs on success and on failure. A LockServiceException from locking is not wrapped
            // and reaches the caller.
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void rollback(AwsDiscoveryItem di) throws AwsDiscoveryItemServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // When there is nothing to roll back, the method returns without taking a lock;
            // finally still runs with lock null.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, LockOwner.create(Lang.get("aws.services.discovery.item.lock.rollback")),
                    LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is read again after the lock is granted, so the rollback works on the item
            // as it stands under the lock and not on the copy read before.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // The rolled-back values are flushed before the service sets the state to OK.
            gr.saveAndFlush(di);
            awsDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        } catch (final Throwable t) {
            // Unlike update, every failure, lock errors included, reaches the caller as
            // AwsDiscoveryItemServiceException.
            throw new AwsDiscoveryItemServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
