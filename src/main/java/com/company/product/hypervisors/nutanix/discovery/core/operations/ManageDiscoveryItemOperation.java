/*
 * Creates, edits and rolls back Nutanix discovery items, each call in its own read-write
 * transaction that rolls back on any Throwable. create builds a fresh item and persists it with
 * its StateInfo. update and rollback first reattach the passed item through gr, take an exclusive
 * lock on it and release the lock in a finally block. The item and its StateInfo are saved by
 * separate calls, item first, so both have to be saved after every change. The item's change
 * status decides whether edits take effect at once or wait as pending changes, which rollback
 * later undoes.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.CreateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.UpdateNutanixDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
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

/**
 * Allows to create, modify and roll back changes of the NutanixDiscoveryItems.
 */
@Component("NutanixManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractNutanixDiscoveryOperation {

    @Autowired
    private NutanixDiscoveryItemService nutanixDiscoveryItemService;

    /**
     * Request to create new Nutanix discovery item.
     * 
     * @param request The request to perform (creation).
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NutanixDiscoveryItem create(CreateNutanixDiscoveryItemRequest request) {

        // The item starts with the initial-creation state and every confirmation and protection
        // flag false. Added and updated come from two separate reads of the current time.
        NutanixDiscoveryItem di = new NutanixDiscoveryItem().setName(request.getName()).setHost(request.getHost())
                .setUsername(request.getUsername()).setPassword(request.getPassword()).setPort(request.getPort())
                .setStateInfo(StateInfo.createAfterInitialCreationState()).setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false).setConfirmToProceed(false).setConfirmed(false)
                .setHasNoTransporterAlarmShowed(false).setUpdated(DatetimeUtils.getCurrentDatetime());

        // Edits take effect at once for a new item, so it has nothing pending to confirm or roll
        // back.
        di.applyEditChanges();

        di = gr.save(di);
        gr.save(di.getStateInfo());

        return di;
    }

    /**
     * Request to update an existing Nutanix discovery item.
     * 
     * @param request The request to perform (update).
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NutanixDiscoveryItem update(UpdateNutanixDiscoveryItemRequest request) throws LockServiceException {

        // Declared outside the try so the finally block can pass it to unlock whatever happens.
        LockResult lock = null;
        try {
            NutanixDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("nutanix.services.discovery.item.lock.update")),
                    LockingConstants.LOCK_REASON.EDIT);

            // Any earlier alert on the state info is cleared on every update.
            di.setName(request.getName()).setHost(request.getHost()).setUsername(request.getUsername())
                    .setPort(request.getPort()).setUpdated(DatetimeUtils.getCurrentDatetime()).getStateInfo()
                    .setAlert(null);

            // Update the password field only if it has been provided.
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }

            // Three cases. An item whose creation is still pending takes the edits directly.
            // Critical changes on an existing item are only marked CHANGE_PENDING and are left
            // unapplied. Other edits are applied at once. Each case copies the confirmed flag from
            // the request.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
                di.setConfirmed(request.getConfirmed());
            }
            else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
                di.setConfirmed(request.getConfirmed());
            }
            else {
                di.applyEditChanges();
                di.setConfirmed(request.getConfirmed());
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
     * Perform rollback of changes on Nutanix discovery item.
     * 
     * @param di The discovery item to roll back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // An item without changes returns here before any lock is taken, and the finally block
            // still runs with lock null.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, LockOwner.create(Lang.get("nutanix.services.di.lock.update")),
                    LockingConstants.LOCK_REASON.ROLLBACK);

            // Reattached again once the lock is held, so the rollback acts on the item as loaded
            // under the lock.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            // Flushed so the rolled-back values reach the database before the state is set back to
            // OK.
            gr.saveAndFlush(di);

            nutanixDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        }
        catch (Throwable t) {
            // Any failure, including a lock failure, reaches the caller as a
            // NutanixDiscoveryServiceException.
            throw new NutanixDiscoveryServiceException(t);
        }
        finally {
            lockService.unlock(lock);
        }
    }

}
