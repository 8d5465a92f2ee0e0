/*
 * Creates, edits and rolls back Azure discovery items, saving each item and then its state info
 * inside a read-write transaction that rolls back on any Throwable. update and rollback reattach
 * the item, hold an exclusive lock while they change it and release the lock in finally. An edit
 * is either applied at once or held as a pending change, depending on the item's change status and
 * whether the changes are critical.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.call.CreateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.call.UpdateAzureDiscoveryItemRequest;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryItemServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureDiscoveryItemService;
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

@Component(value="AzureManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractAzureDiscoveryOperation {

	@Autowired
	private AzureDiscoveryItemService azureDiscoveryItemService;

	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public AzureDiscoveryItem create(CreateAzureDiscoveryItemRequest request){
		// A new item starts in the initial-creation state, with its edit changes applied before
		// the first save.
		AzureDiscoveryItem di = new AzureDiscoveryItem()
				.setName(request.getName())
				.setStorageAccount(request.getStorageAccount())
				.setTenantId(request.getTenantId())
				.setClientId(request.getClientId())
				.setClientSecret(request.getClientSecret())
				.setAdded(DatetimeUtils.getCurrentDatetime())
				.setPreventModification(false)
				.setUpdated(DatetimeUtils.getCurrentDatetime())
				.setStateInfo(StateInfo.createAfterInitialCreationState());

		di.applyEditChanges();
		di = gr.save(di);
		// State info is saved in a separate call after the item, taken from the saved instance.
		gr.save(di.getStateInfo());
		return di;
	}

	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public AzureDiscoveryItem update(UpdateAzureDiscoveryItemRequest request) throws LockServiceException{
		LockResult lock = null;
		try{
			AzureDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
			lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.update")), LockingConstants.LOCK_REASON.EDIT);
			// Besides copying the new fields, the chain clears any alert on the item's state info.
			di.setName(request.getName())
			.setStorageAccount(request.getStorageAccount())
			.setTenantId(request.getTenantId())
			.setClientId(request.getClientId())
			.setUpdated(DatetimeUtils.getCurrentDatetime())
			.getStateInfo().setAlert(null);
			// A null secret keeps the stored one, so callers may omit it when it is unchanged.
			if(request.getClientSecret() != null){
				di.setClientSecret(request.getClientSecret());
			}
			// While creation is still pending, edits apply directly; afterwards critical changes
			// are only marked CHANGE_PENDING and other changes apply at once.
			if(di.getStateInfo().getChangeStatus().createIsPending()){
				di.applyEditChanges();
			}
			else if(di.areCriticalChanges()){
				di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
			}
			else{
				di.applyEditChanges();
			}
			di = gr.save(di);
			gr.save(di.getStateInfo());
			return di;
		}
		finally{
			// lock stays null if reattaching or locking failed; unlock is still called.
			lockService.unlock(lock);
		}
	}

	@Transactional(readOnly=false, rollbackFor=Throwable.class)
	public void rollback(AzureDiscoveryItem di) throws AzureDiscoveryItemServiceException {
		LockResult lock = null;
		try{
			di = gr.reattach(di);
			// An item without changes returns early, before any lock is taken.
			if(!di.getStateInfo().getChangeStatus().hasChanges()){
				return;
			}
			lock = lockExclusively(di, LockOwner.create(Lang.get("azure.services.discovery.item.lock.rollback")), LockingConstants.LOCK_REASON.ROLLBACK);
			// The item is reattached again once the lock is held, then its edits are reverted and
			// flushed before its state is set to OK.
			di = gr.reattach(di);
			di.rollbackEditChanges();
			gr.saveAndFlush(di);
			
			azureDiscoveryItemService.setState(di, Stateful.STATE.OK, true);
		}
		catch(Throwable t){
			// Any failure, including a locking error, is wrapped in the item service exception.
			throw new AzureDiscoveryItemServiceException(t);
		}
		finally{
			lockService.unlock(lock);
		}
	}
}
