/*
 * Creates, updates and rolls back Hyper-V discovery items, each inside a transaction that rolls
 * back on any Throwable. create builds a fresh item from the request, applies its edits at once
 * and saves both the item and its state info. update and rollback first reattach the item, then
 * hold an exclusive lock from lockExclusively while they change it, and release that lock in a
 * finally block. update follows one of three paths, depending on whether the item's creation is
 * still pending and whether the edits count as critical.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.CreateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.UpdateHypervDiscoveryItemRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hyperv.discovery.core.services.HypervDiscoveryItemService;
import com.company.product.hypervisors.hyperv.discovery.core.services.host.HostService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("HypervManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    protected HostService hostService;

    @Autowired
    protected HypervDiscoveryItemService hypervDiscoveryItemService;

    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public HypervDiscoveryItem create(CreateHypervDiscoveryItemRequest request) {
        // Every confirmation and protection flag starts false, and license editions start empty;
        // added and updated come from two separate clock reads, so they can differ by a few
        // milliseconds.
        HypervDiscoveryItem di = new HypervDiscoveryItem().setName(request.getName()).setType(request.getType()).setHost(request.getHost()).setUsername(request.getUsername()).setPassword(request.getPassword()).setPort(request.getPort()).setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig())
                .setStateInfo(StateInfo.createAfterInitialCreationState()).setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setConfirmToProceed(false).setConfirmed(false).setUpdated(DatetimeUtils.getCurrentDatetime()).setLicenseEditions(Collections.emptyList())
                .setHostBelongsToClusterAlarmShowed(false);        
        // A new item has nothing to confirm, so its edits are applied before the first save,
        // unlike the critical-change path in update.
        di.applyEditChanges();
        di = gr.save(di);
        // State info is saved on its own, from the instance returned by the item save.
        gr.save(di.getStateInfo());
        return di;
    }
    
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public HypervDiscoveryItem update(UpdateHypervDiscoveryItemRequest request) throws LockServiceException {

        // Declared outside the try so that the finally block can pass it to unlock, even when
        // reattach or locking threw first.
        LockResult lock = null;

        try {

            HypervDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            lock = lockExclusively(di, LockOwner.create(Lang.get("hyperv.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);

            // The state info alert is cleared on every update, whichever branch follows.
            di.setName(request.getName()).setHost(request.getHost()).setUsername(request.getUsername()).setPort(request.getPort()).setSkipHttpsListenerConfig(request.getSkipHttpsListenerConfig()).setUpdated(DatetimeUtils.getCurrentDatetime()).getStateInfo().setAlert(null);

            // A null password keeps the stored one, so a request can change other fields without
            // resending it.
            if (request.getPassword() != null) {
                di.setPassword(request.getPassword());
            }

            // The two capability flags are read from the request's own discovery item, not from
            // the reattached copy.
            di.setConfirmed(request.getConfirmed()).setAllowRepositoryManagementCapability(request.getDiscoveryItem().getAllowRepositoryManagementCapability()).setAllowVmwarevsphereCapability(request.getDiscoveryItem().getAllowVmwarevsphereCapability());

            // While creation is pending, the type may still change and edits apply directly;
            // otherwise critical changes only mark the item CHANGE_PENDING without applying, and
            // any other edits apply at once and rename the host.
            if (di.getStateInfo().getChangeStatus().createIsPending()) {
                di.setType(request.getType());
                di.applyEditChanges();
            } else if (di.areCriticalChanges()) {
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                di.applyEditChanges();
                try {
                    // Renaming is best effort: any failure here goes only to the alerter, so the
                    // update is still saved.
                    List<HypervHost> hosts = hostService.getByDiscoveryItemDirectly(di);

                    if (!hosts.isEmpty()) {
                        // Only the first host returned gets the item's name.
                        hosts.get(0).setName(di.getName());
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

            di = gr.save(di);
            gr.save(di.getStateInfo());
            return di;

        } finally {
            // Runs on success and on failure alike, so the edit lock is never left held by this
            // call.
            lockService.unlock(lock);
        }

    }
    
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void rollback(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        LockResult lock = null;

        try {
            di = gr.reattach(di);

            // An item with no pending changes returns here, before any lock is taken.
            if (!di.getStateInfo().getChangeStatus().hasChanges()) {
                return;
            }

            lock = lockExclusively(di, LockOwner.create(Lang.get("hyperv.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);

            // Reattached a second time once the lock is held, so the rollback works on the item as
            // it stands under the lock.
            di = gr.reattach(di);

            di.rollbackEditChanges();
            // Flushed before setState, so the rolled-back values reach the database before the
            // state becomes OK.
            gr.saveAndFlush(di);

            hypervDiscoveryItemService.setState(di, Stateful.STATE.OK, true);

        } catch (Throwable t) {
            // Every failure, lock errors included, surfaces as HypervDiscoveryServiceException and
            // rolls the transaction back.
            throw new HypervDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
    
}
