/*
 * Turns create, update and rollback requests into saved discovery-item changes, each in one
 * transaction that rolls back on any Throwable. Update and rollback reattach the item and take an
 * exclusive lock on it, as a refresh does, releasing the lock in finally. Edits are either applied
 * at once or left as CHANGE_PENDING; a later successful refresh applies them through
 * NasDiscoveryItemService.setState, and rollback undoes them. Whenever applied edits may change
 * the name, the file share is renamed to match.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.call.CreateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.call.UpdateNasDiscoveryItemRequest;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.StateInfo;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds, edits and rolls back NAS discovery items.
 */
@Component("NasManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {

    @Autowired
    private NasFileShareService nasFileShareService;

    /**
     * A new item starts in the initial-creation state with its edits already applied.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NasDiscoveryItem create(CreateNasDiscoveryItemRequest request) {
        NasDiscoveryItem di = new NasDiscoveryItem()
                .setName(request.getName())
                .setConnectionType(request.getConnectionType())
                .setPath(request.getPath())
                .setAdvancedMountOptions(request.getAdvancedMountOptions())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setTransporterHost(getTransporter(request.getTransporterId()))
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false);
        // The edits are applied at once because there is nothing to confirm yet. The item still
        // stays CREATE_PENDING until a refresh succeeds.
        di.applyEditChanges();
        di = gr.save(di);
        // The state info is also saved in its own call. Both saves share the transaction, so a
        // failure in either undoes both.
        gr.save(di.getStateInfo());
        return di;
    }

    /**
     * While creation is pending edits apply at once; later a new path, account, mount options or transporter is
     * held as CHANGE_PENDING until the next discovery confirms it. A null password keeps the stored one.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NasDiscoveryItem update(UpdateNasDiscoveryItemRequest request) throws LockServiceException {
        LockResult lock = null;
        try {
            // The reattach happens before locking, so a failure here leaves lock null when the
            // finally block runs.
            NasDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("nas.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
            // The alert of an earlier failed refresh is cleared so an old failure no longer shows
            // against the new values.
            di.setName(request.getName())
                    .setConnectionType(request.getConnectionType())
                    .setPath(request.getPath())
                    .setAdvancedMountOptions(request.getAdvancedMountOptions())
                    .setUsername(request.getUsername())
                    .setTransporterHost(getTransporter(request.getTransporterId()))
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo().setAlert(null);
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }
            // Example: an item still CREATE_PENDING takes a new path at once and keeps
            // CREATE_PENDING. An item in NONE for which areCriticalChanges holds moves to
            // CHANGE_PENDING and awaits a successful refresh. Otherwise the edits are applied and
            // the new name is copied to the share.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
                di.setConfirmed(request.getConfirmed());
            } else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
                renameFileShare(di);
            }
            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        } finally {
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(NasDiscoveryItem di) throws LockServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // An item with nothing pending returns at once, without taking the lock.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, LockOwner.create(Lang.get("nas.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is reattached again once the lock is held, so the rollback works on the
            // item as loaded under the lock.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
            gr.saveAndFlush(di);
            // The share is renamed back to the restored name. An item that was never discovered
            // has no share, so nothing happens.
            renameFileShare(di);
        } finally {
            lockService.unlock(lock);
        }
    }

    private TransporterHost getTransporter(Long transporterId) {
        // A null id gives a null host; a later refresh then reports EventError306 without
        // contacting any transporter.
        return transporterId == null ? null : gr.get(TransporterHost.class, transporterId);
    }

    /**
     * The share carries the name of its item.
     */
    private void renameFileShare(NasDiscoveryItem di) {
        NasFileShare fileShare = nasFileShareService.getByDiscoveryItem(di);
        // The share is saved only when the names differ, so an unchanged name writes nothing.
        if (fileShare != null && !di.getName().equals(fileShare.getName())) {
            gr.save(fileShare.setName(di.getName()));
        }
    }
}
