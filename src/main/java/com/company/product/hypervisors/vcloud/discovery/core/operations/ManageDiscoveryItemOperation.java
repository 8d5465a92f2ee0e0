/*
 * Creates, edits and reverts vCloud discovery items, storing them through the inherited gr
 * resolver and then contacting the director to record it and its vCenters. create builds a new
 * item, saves it and its StateInfo, then calls storeVcloudDirectorAndVcenters. update reattaches
 * the item and takes an exclusive edit lock. It then copies the request fields, stores the
 * director and vCenters, and either applies the edits or marks them CHANGE_PENDING. rollback
 * reverts pending edits under a rollback lock and sets the state to OK. Errors from the director
 * helper are sent to alerter and not rethrown, so create and update still save the item when the
 * director cannot be reached.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.call.CreateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.UpdateVcloudDiscoveryItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDiscoveryItemService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryItemServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Management operation for discovery items.
 */
@Component("VcloudManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractDiscoveryOperation {
	
	@Autowired
	private VcloudDirectorService vcloudDirectorService;
	
	@Autowired
	private VcloudDiscoveryItemService vcloudDiscoveryItemService;
	
	@Autowired
	private VirtualCenterService virtualCenterService;
	
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VcloudDiscoveryItem create(CreateVcloudDiscoveryItemRequest request) {

		// Every field comes from the request except the flags, which all start false, and the
		// timestamps. added and updated each call getCurrentDatetime separately, so they can
		// differ slightly.
		VcloudDiscoveryItem di = new VcloudDiscoveryItem().setName(request.getName())
				.setHost(request.getHost())
				.setUsername(request.getUsername())
				.setPassword(request.getPassword())
				.setPort(request.getPort())
				.setStateInfo(StateInfo.createAfterInitialCreationState())
				.setAdded(DatetimeUtils.getCurrentDatetime())
				.setPreventModification(false)
				.setConfirmToProceed(false)
				.setConfirmed(false)
				.setUpdated(DatetimeUtils.getCurrentDatetime());
		// On create the edits are applied at once. update instead chooses between applying them
		// and leaving them CHANGE_PENDING.
		di.applyEditChanges();

		// Save
		di = gr.save(di);
		// The StateInfo is saved explicitly, after the item, rather than relying on the item save
		// to write it.
		gr.save(di.getStateInfo());
		
		// Store v-Cloud Director and vCenter(s)
		storeVcloudDirectorAndVcenters(di, request.getVirtualCenters());
		
		// Returns the instance that gr.save handed back. A director or vCenter failure during the
		// helper call has already been logged and is not visible to the caller.
		return di;
	}
	
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VcloudDiscoveryItem update(UpdateVcloudDiscoveryItemRequest request) throws LockServiceException, VirtualCenterServiceException {
		
		// Stays null until lockExclusively succeeds, so if reattach or locking throws, the finally
		// block passes null to unlock.
		LockResult lock = null;
		try {
			
			// Include
			VcloudDiscoveryItem di = gr.reattach(request.getDiscoveryItem());

			// Lock exclusively
			lock = lockExclusively(di, LockOwner.create(Lang.get("vcloud.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);

			// The password is left out of this chain on purpose. The trailing
			// getStateInfo().setAlert(null) clears any alert left on the item's state.
			di.setName(request.getName())
					.setHost(request.getHost())
					.setUsername(request.getUsername())
					.setPort(request.getPort())
					.setUpdated(DatetimeUtils.getCurrentDatetime())
					.getStateInfo()
					.setAlert(null);

			// A null password keeps the stored one, so a request can change other fields without
			// resending credentials.
			if (request.getPassword() != null) {
				di.setPassword(request.getPassword());
			}
			di.setConfirmed(request.getConfirmed());

			// store virtual centers
			storeVcloudDirectorAndVcenters(di, request.getVirtualCenters());

			// First create, just copy if no problems
			if (di.getStateInfo().getChangeStatus().createIsPending()) {
				// While the initial create is still pending, the edits for the item and its
				// vCenters are applied with no critical-change check.
				di.applyEditChanges();
				virtualCenterService.applyEditChanges(di);
			} else {
				// Critical changes stay pending
				if (di.areCriticalChanges() || virtualCenterService.areCriticalChanges(di)) {
					// A critical change on the item or on any of its vCenters keeps the edits
					// unapplied and marks the item CHANGE_PENDING. rollback can later revert such
					// edits.
					di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
				} else {
					di.applyEditChanges();
				}

			}

			// Both the item and its StateInfo are saved before returning, and the lock is released
			// only afterwards, in finally.
			di = gr.save(di);
			gr.save(di.getStateInfo());

			return di;
			
		} finally {
			lockService.unlock(lock);
		}
		
	}
	
	/*
	 * ##### HELPERS #####
	 */
	
	private void storeVcloudDirectorAndVcenters(VcloudDiscoveryItem di, List<VirtualCenterDiscoveryItem> virtualCenters) {
		
		// Null until the constructor succeeds, so the finally block closes only a connection that
		// was actually created.
		VcloudService vCloudService = null;
		
		try {
			
			// Uses the item's current host, port and credentials. In update these are the values
			// just copied from the request.
			vCloudService = new VcloudService(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
			String apiVersion = vCloudService.getApiVersion();
			
			// A null director means nothing more is stored, and the vCenters in the request are
			// ignored for this call.
			VcloudDirector vcloudDirector = vcloudDirectorService.store(di, apiVersion, true);
			if (vcloudDirector != null) {
				
				vcloudDirector.setName(di.getName());
				
				// The context pairs the item with its director so the vCenter service can attach
				// the vCenters it stores to both.
				DiscoveryContext topLevelContext = new UpdateDiscoveryContext(di, vcloudDirector);
				
				virtualCenterService.storeVirtualCenterDiscoveryItems(virtualCenters, topLevelContext);
				
			}

		} catch (Throwable t) {
			// Every failure, whether connecting, reading the API version or storing, is only
			// reported. The calling method goes on to save the item.
			alerter.error(t);
		} finally {
			if (vCloudService != null) {
				try {
					vCloudService.close();
				} catch (Throwable t) {
					// A failure while closing is reported on its own, so it neither hides nor
					// replaces an earlier error.
					alerter.error(t);
				}
			}
		}
		
	}
	
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void rollback(VcloudDiscoveryItem di) throws VcloudDiscoveryItemServiceException {
		
		LockResult lock = null;
		try {
			
			di = gr.reattach(di);

			// Skip if only new item
			if (!di.getStateInfo().getChangeStatus().hasChanges()) {
				return;
			}

			lock = lockExclusively(di, LockOwner.create(Lang.get("vcloud.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
			// The item is reattached a second time once the lock is held, and the rollback works
			// on that instance.
			di = gr.reattach(di);

			di.rollbackEditChanges();
			virtualCenterService.rollbackEditChanges(di);
			// saveAndFlush writes the reverted values to the database before setState runs.
			gr.saveAndFlush(di);

			vcloudDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
			
		} catch (Throwable t) {
			// Every failure, including a lock failure, reaches the caller wrapped in
			// VcloudDiscoveryItemServiceException.
			throw new VcloudDiscoveryItemServiceException(t);
		} finally {
			lockService.unlock(lock);
		}
		
	}
	
}
