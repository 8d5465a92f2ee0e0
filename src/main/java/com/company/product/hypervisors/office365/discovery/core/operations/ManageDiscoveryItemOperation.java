/*
 * Handles the edit side of an Office 365 discovery item inside transactions that roll back on any
 * Throwable. Create fills a new item from the request, starts it at CREATE_PENDING and applies its
 * edits at once. Update and rollback hold an exclusive lock from the superclass while they change
 * the item and release it in finally. The change status decides what an edit does. A critical edit
 * of an already discovered item only sets CHANGE_PENDING. RefreshAllDiscoveryItemsOperation then
 * skips the item until rollback clears the pending change, and a sign-in failure while it is
 * pending becomes the cannot-edit alarm in RefreshDiscoveryItemOperation.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.CreateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.call.UpdateOffice365DiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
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
 * Creates, edits and rolls back Office 365 discovery items. Critical edits of a discovered item
 * wait as CHANGE_PENDING until the next discovery succeeds with them.
 */
@Component("Office365ManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractOffice365DiscoveryOperation {

    @Autowired
    private Office365DiscoveryItemService office365DiscoveryItemService;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Office365DiscoveryItem create(CreateOffice365DiscoveryItemRequest request) {
        Office365DiscoveryItem di = new Office365DiscoveryItem()
                .setName(request.getName())
                .setTenantId(request.getTenantId())
                .setClientId(request.getClientId())
                .setAuthType(request.getAuthType())
                .setClientSecret(request.getClientSecret())
                .setClientCertificateVid(request.getClientCertificateVid())
                .setUsername(request.getUsername())
                .setPassword(request.getPassword())
                .setDiscoveryServices(request.getDiscoveryServices())
                .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                .setEnabledMfa(request.isEnabledMfa())
                .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setStateInfo(StateInfo.createAfterInitialCreationState());
        // Edits of a new item take effect at once, just as update applies them directly while the
        // item is still CREATE_PENDING.
        di.applyEditChanges();
        di = gr.save(di);
        // The state info is passed to gr.save on its own, after the item.
        gr.save(di.getStateInfo());
        return di;
    }

    /**
     * A null secret or password keeps the stored one.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Office365DiscoveryItem update(UpdateOffice365DiscoveryItemRequest request) throws LockServiceException {
        LockResult lock = null;
        try {
            // The lock is taken on the item returned by gr.reattach, and all later changes use it.
            // If locking throws, lock stays null when finally runs.
            Office365DiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("office365.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
            // Clearing the alert drops any error attached by an earlier failed discovery; orphan
            // removal on StateInfo.alert deletes that row.
            di.setName(request.getName())
                    .setTenantId(request.getTenantId())
                    .setClientId(request.getClientId())
                    .setAuthType(request.getAuthType())
                    .setClientCertificateVid(request.getClientCertificateVid())
                    .setUsername(request.getUsername())
                    .setDiscoveryServices(request.getDiscoveryServices())
                    .setPermissionsAutoGranted(request.isPermissionsAutoGranted())
                    .setEnabledMfa(request.isEnabledMfa())
                    .setEnabledTeamsExportApi(request.isEnabledTeamsExportApi())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo().setAlert(null);
            if (request.getClientSecret() != null) {
                di.setClientSecret(request.getClientSecret());
            }
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }
            // Example: a critical edit on an item still at CREATE_PENDING is applied directly. The
            // same edit on an item at NONE leaves it at CHANGE_PENDING for the next discovery.
            if (di.getStateInfo().getChangeStatus().createIsPending() || !di.areCriticalChanges()) {
                di.applyEditChanges();
            } else {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            }
            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;
        } finally {
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void rollback(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // An item with no pending change returns before any lock is taken, so finally runs
            // with a null lock.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }
            lock = lockExclusively(di, LockOwner.create(Lang.get("office365.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is read through gr.reattach again once the lock is held, and the rollback
            // works on that result.
            di = gr.reattach(di);
            di.rollbackEditChanges();
            gr.saveAndFlush(di);
            // The item is flushed before its state is set to OK, and any failure, lock errors
            // included, is wrapped as Office365DiscoveryServiceException.
            office365DiscoveryItemService.setState(di, Stateful.STATE.OK, true);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
