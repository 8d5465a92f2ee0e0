/*
 * Creates, edits and rolls back Oracle RMAN discovery items. Each method runs in a transaction
 * that rolls back on any Throwable. create builds a new item in its post-creation state and saves
 * it together with its separately stored state record. update and rollback first reattach the
 * passed item and take an exclusive lock, then release the lock in finally. update either applies
 * the edit at once or only marks a pending change. The immediate path for existing items and
 * rollback then bring the linked database record in line with the item.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.call.CreateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.UpdateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryItemServiceException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("OracleRmanManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractOracleRmanDiscoveryOperation {

    @Autowired TransporterDiscoveryService transporterDiscoveryService;


    /**
     * rollbackFor Throwable makes checked exceptions roll back as well, not just runtime ones.
     */
    @Transactional(readOnly = false, rollbackFor = {java.lang.Throwable.class})
    public OracleRmanDiscoveryItem create(CreateOracleRmanDiscoveryItemRequest request) {
        // A new item starts unconfirmed, not locked against modification and not waiting for
        // confirmation. The added and updated times come from two separate clock reads.
        OracleRmanDiscoveryItem di = new OracleRmanDiscoveryItem()
                .setName(request.getName())
                .setType(request.getType())
                .setHost(request.getHost())
                .setDatabaseSid(request.getDatabaseSid())
                .setSshPort(request.getSshPort())
                .setOsUsername(request.getOsUsername())
                .setOsPassword(request.getOsPassword())
                .setDbUsername(request.getDbUsername())
                .setDbPassword(request.getDbPassword())
                .setStateInfo(StateInfo.createAfterInitialCreationState())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(false)
                .setUpdated(DatetimeUtils.getCurrentDatetime());

        // The edit is applied before the first save, as update does for items whose creation is
        // still pending.
        di.applyEditChanges();

        // The state record is saved separately after the item, using the instance returned by
        // save.
        di = gr.save(di);
        gr.save(di.getStateInfo());

        return di;
    }

    @Transactional(readOnly = false, rollbackFor = {java.lang.Throwable.class})
    public OracleRmanDiscoveryItem update(UpdateOracleRmanDiscoveryItemRequest request) throws LockServiceException {
        // If reattach or locking throws, lock is still null, and finally passes that null to
        // unlock.
        LockResult lock = null;
        try {
            OracleRmanDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            // The lock is taken before any field changes, so the edits below happen while the item
            // is held exclusively.
            lock = lockExclusively(di, LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);

            // Every update clears the item's alert, whichever branch is taken below.
            di.setName(request.getName())
                    .setHost(request.getHost())
                    .setType(request.getType())
                    .setSshPort(request.getSshPort())
                    .setDatabaseSid(request.getDatabaseSid())
                    .setOsUsername(request.getOsUsername())
                    .setDbUsername(request.getDbUsername())
                    .setUpdated(DatetimeUtils.getCurrentDatetime())
                    .getStateInfo().setAlert(null);
            // A null password in the request keeps the stored one, so callers can leave secrets
            // out of an update.
            if (request.getOsPassword() != null)
                di.setOsPassword(request.getOsPassword());
            if (request.getDbPassword() != null)
                di.setDbPassword(request.getDbPassword());

            // There are three cases. If creation is still pending, the edit is applied at once and
            // the confirmed flag comes from the request. If the changes are critical, the item is
            // only marked CHANGE_PENDING and the database record is left alone. Otherwise the edit
            // is applied and the database name and uuid are updated.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.applyEditChanges();
                di.setConfirmed(request.getConfirmed());
            }
            else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
                updateDatabaseNameAndUuid(di);
            }

            di = gr.save(di);
            gr.save(di.getStateInfo());

            return di;
        }
        finally {
            // This unlock runs inside the transactional method, so the lock is released before the
            // surrounding transaction commits or rolls back.
            lockService.unlock(lock);
        }
    }

    @Transactional(readOnly = false, rollbackFor = {java.lang.Throwable.class})
    public void rollback(OracleRmanDiscoveryItem di) throws OracleRmanDiscoveryItemServiceException {
        LockResult lock = null;
        try {
            di = gr.reattach(di);
            // When there is nothing to undo, the method returns before locking. finally then
            // unlocks a null lock.
            if (!di.getStateInfo().getChangeStatus().hasChanges())
                return;

            lock = lockExclusively(di, LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
            // The item is reattached again after the lock is held, so the rollback works on state
            // read under the lock.
            di = gr.reattach(di);

            di.rollbackEditChanges();
            // The rolled-back values are flushed before the state change and the database update
            // read the item.
            gr.saveAndFlush(di);
            oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.OK);
            updateDatabaseNameAndUuid(di);
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

}
