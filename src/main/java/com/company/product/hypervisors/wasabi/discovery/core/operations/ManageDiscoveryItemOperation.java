/*
 * Creates, edits and rolls back Wasabi discovery items inside transactions that roll back on any
 * Throwable. create builds and stores a new item. update and rollback first reattach the given
 * item and take an exclusive lock on it, then release that lock in a finally block. Each write
 * saves the item first and then its StateInfo, or hands the state change to
 * WasabiDiscoveryItemService.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.call.CreateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.call.UpdateWasabiDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryItemServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiDiscoveryItemService;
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

@Component("WasabiManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractWasabiDiscoveryOperation {

    @Autowired
    WasabiDiscoveryItemService wasabiDiscoveryItemService;

    @Transactional(
        readOnly = false,
        rollbackFor = Throwable.class
    )
    public WasabiDiscoveryItem create(final CreateWasabiDiscoveryItemRequest request) {
        // A new item starts in the state returned by createAfterInitialCreationState and is open
        // to modification; added and updated each read the clock separately.
        WasabiDiscoveryItem di = new WasabiDiscoveryItem().setName(request.getName()).setType(request.getType())
            .setRegions(request.getRegions())
            .setAccessKey(request.getAccessKey()).setSecretAccessKey(request.getSecretAccessKey())
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false)
                .setUpdated(DatetimeUtils.getCurrentDatetime());
            // The requested values are applied as soon as the item is built, before its first
            // save.
            di.applyEditChanges();
        di = gr.save(di);
        // The StateInfo is saved with its own call, after the item and with the saved item's
        // reference.
        gr.save(di.getStateInfo());
        return di;
    }


    @Transactional(
        readOnly = false,
        rollbackFor = Throwable.class
    )
    public WasabiDiscoveryItem update(UpdateWasabiDiscoveryItemRequest request) throws LockServiceException {
        // The lock stays null if reattaching or locking throws, and the finally block passes it to
        // unlock as it is.
        LockResult lock = null;
        try {
            WasabiDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // Every field change below happens under an exclusive EDIT lock; a
            // LockServiceException from locking leaves the item unchanged.
            lock = lockExclusively(di, LockOwner.create(Lang.get("wasabi.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
            // Each update clears the stored alert and stamps the update time, whichever branch
            // follows.
            di.setName(request.getName()).setAccessKey(request.getAccessKey()).setRegions(request.getRegions())
                .setUpdated(DatetimeUtils.getCurrentDatetime()).getStateInfo().setAlert(null);
            if (request.getSecretAccessKey() != null) { // keep the stored secret when none is supplied
                di.setSecretAccessKey(request.getSecretAccessKey());
            }
            // Three cases. While creation is still pending, the type may also change and the edits
            // apply at once. Critical changes mark the item CHANGE_PENDING without applying them.
            // Any other edit applies immediately, so the type can only change before creation
            // completes.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.setType(request.getType());
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
            }
            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        } finally {
            lockService.unlock(lock);
        }
    }

    @Transactional(
        readOnly = false,
        rollbackFor = Throwable.class
    )
    public void rollback(WasabiDiscoveryItem di) throws WasabiDiscoveryItemServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // An item with no pending changes returns before any lock is taken, so unlock in the
            // finally block receives null.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, LockOwner.create(Lang.get("wasabi.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is reattached a second time once the lock is held.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // The restored values are flushed before the state is set to OK, so that state change
            // follows the written rollback.
            gr.saveAndFlush(di);
            wasabiDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        } catch (Throwable t) {
            // Any failure, including a lock failure or an error from setState, reaches the caller
            // as a WasabiDiscoveryItemServiceException.
            throw new WasabiDiscoveryItemServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

}
