/*
 * Creates, edits and rolls back 3PAR discovery items, each inside a transaction that is rolled
 * back on any Throwable. create builds a new item and saves it, then saves its state info. update
 * and rollback reattach the given item, take an exclusive lock, change the item and save it,
 * calling unlock in a finally block. The item's change status decides whether update applies edits
 * at once or marks them pending, and whether rollback has anything to undo.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.call.CreateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.call.UpdateHpe3ParDiscoveryItemRequest;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hpe3par.discovery.core.services.Hpe3ParDiscoveryItemService;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParDiscoveryItemServiceException;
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
 * 3PAR Manage discovery items operation.
 */
@Component("Hpe3ParManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation
		extends
		AbstractHpe3ParDiscoveryOperation {

	@Autowired
	private Hpe3ParDiscoveryItemService hpe3ParDiscoveryItemService;

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public Hpe3ParDiscoveryItem create(CreateHpe3ParDiscoveryItemRequest request) {
		// The new item starts with zero volume and snapshot counts and a state info of
		// CREATE_PENDING, status NONE, state OK and progress 0.
		Hpe3ParDiscoveryItem discoveryItem = new Hpe3ParDiscoveryItem()
				.setName(request.getName())
				.setHost(request.getHost())
				.setPort(request.getPort())
				.setUsername(request.getUsername())
				.setPassword(request.getPassword())
				.setVolumeCount(0)
				.setSnapshotCount(0)
				.setStateInfo(StateInfo.createAfterInitialCreationState())
				.setAdded(DatetimeUtils.getCurrentDatetime())
				.setPreventModification(false)
				.setUpdated(DatetimeUtils.getCurrentDatetime())
				.setDeviceType(request.getDeviceType());
		// Apply changes (necessary for the change status)
		discoveryItem.applyEditChanges();
		// Save
		discoveryItem = gr.save(discoveryItem);
		// The state info is saved as a separate step after the item, through the item returned by
		// the first save.
		gr.save(discoveryItem.getStateInfo());
		return discoveryItem;
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public Hpe3ParDiscoveryItem update(UpdateHpe3ParDiscoveryItemRequest request) throws LockServiceException {
		// This stays null until lockExclusively returns, so the finally block passes null to
		// unlock if reattaching or locking throws.
		LockResult lock = null;
		try {
			// Reattach
			Hpe3ParDiscoveryItem discoveryItem = gr.reattach(request.getDiscoveryItem());
			// Edit lock
			lock = lockExclusively(discoveryItem,
					LockOwner.create(Lang.get("hpe3par.services.discovery.item.lock.update", discoveryItem.getDeviceTypeName())),
					LockingConstants.LOCK_REASON.EDIT);
			// Update
			discoveryItem.setName(request.getName())
					.setHost(request.getHost())
					.setPort(request.getPort())
					.setUsername(request.getUsername())
					.setUsername(request.getUsername())
					.setUpdated(DatetimeUtils.getCurrentDatetime())
					.getStateInfo()
					.setAlert(null);
			// A null password in the request keeps the stored password.
			if (request.getPassword() != null) {
				discoveryItem.setPassword(request.getPassword());
			}
			// Manage status
			if (discoveryItem.getStateInfo().getChangeStatus().createIsPending()) {
				// While creation is still pending, edits are applied directly and never marked
				// CHANGE_PENDING.
				discoveryItem.applyEditChanges();
			} else {
				// Once the item exists, critical changes are kept as CHANGE_PENDING. Any other
				// edit is applied at once.
				if (discoveryItem.areCriticalChanges()) {
					discoveryItem.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
				} else {
					discoveryItem.applyEditChanges();
				}
			}
			// Store
			discoveryItem = gr.save(discoveryItem);
			gr.save(discoveryItem.getStateInfo());
			return discoveryItem;
		} finally {
			lockService.unlock(lock);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void rollback(Hpe3ParDiscoveryItem discoveryItem) throws Hpe3ParDiscoveryItemServiceException {
		LockResult lock = null;
		try {
			discoveryItem = gr.reattach(discoveryItem);
			// An item whose change status is NONE returns here before any lock is taken, so there
			// is nothing to undo.
			if (!discoveryItem.getStateInfo().getChangeStatus().hasChanges()) {
				return;
			}

			// Rollback lock
			lock = lockExclusively(discoveryItem,
					LockOwner.create(Lang.get("hpe3par.services.discovery.item.lock.rollback", discoveryItem.getDeviceTypeName())),
					LockingConstants.LOCK_REASON.ROLLBACK);
			// The item is reattached a second time after the lock is acquired, and the later steps
			// use that instance.
			discoveryItem = gr.reattach(discoveryItem);

			// Remove the changes and save
			discoveryItem.rollbackEditChanges();
			// The rolled-back item is flushed before setState marks it OK.
			gr.saveAndFlush(discoveryItem);

			// Update state
			hpe3ParDiscoveryItemService.setState(discoveryItem, Stateful.STATE.OK);
		} catch (Throwable t) {
			// Any failure, including a failure to lock, reaches the caller wrapped in
			// Hpe3ParDiscoveryItemServiceException.
			throw new Hpe3ParDiscoveryItemServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
	}

}
