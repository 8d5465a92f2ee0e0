/*
 * Creates, edits and reverts physical discovery items, each call in its own transaction that rolls
 * back on any Throwable. Edits are staged on the item: applyEditChanges and rollbackEditChanges
 * decide which values take effect, while the item's StateInfo records the change status and is
 * saved separately after the item. update and rollback take an exclusive lock on the item before
 * changing it and release it in finally. Both can push the item's name onto its physical machine
 * through updatePhysicalMachineName.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.UpdatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("PhysicalManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractPhysicalDiscoveryOperation {
  
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public PhysicalDiscoveryItem create(CreatePhysicalDiscoveryItemRequest request) {
    // A new item starts unconfirmed and modifiable, with every flag false and the after-creation
    // state; added and updated each read the clock separately.
    PhysicalDiscoveryItem di = new PhysicalDiscoveryItem()
        .setName(request.getName())
        .setType(request.getType())
        .setHost(request.getHost())
        .setSshPort(request.getSshPort())
        .setCredentialVid(request.getCredentialVid())
        .setUsername(request.getUsername())
        .setPassword(request.getPassword())
        .setStateInfo(StateInfo.createAfterInitialCreationState())
        .setAdded(DatetimeUtils.getCurrentDatetime())
        .setPreventModification(false)
        .setConfirmToProceed(false)
        .setConfirmed(false)
        .setUpdated(DatetimeUtils.getCurrentDatetime())
        .setError326Shown(false)
        .setEventMisc3Shown(false)
        .setUseExistingAgent(request.getUseExistingAgent())
        .setProxyTransporterVid(request.getProxyTransporterVid());
           
    // Staged values are applied at once, then the item and its StateInfo are saved separately,
    // using the instance returned by save.
    di.applyEditChanges();
    di = gr.save(di);
    gr.save(di.getStateInfo());
    
    return di;
  }
  
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public PhysicalDiscoveryItem update(UpdatePhysicalDiscoveryItemRequest request) throws LockServiceException {
    // Stays null if reattach or locking throws, and unlock is still called with it in finally.
    LockResult lock = null ;
    try {
      PhysicalDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
      lock = lockExclusively(di, LockOwner.create(Lang.get("physical.services.discovery.item.lock.update")),
                              LockingConstants.LOCK_REASON.EDIT);
      // Every update overwrites these fields and clears any alert on the state; type is changed
      // only while creation is pending.
      di.setName(request.getName())
          .setHost(request.getHost())
          .setSshPort(request.getSshPort())
          .setCredentialVid(request.getCredentialVid())
          .setUsername(request.getUsername())
          .setUpdated(DatetimeUtils.getCurrentDatetime())
          .setUseExistingAgent(request.getUseExistingAgent())
          .getStateInfo().setAlert(null);

      di.setProxyTransporterVid(request.getProxyTransporterVid());

      // A null password keeps the stored one, so callers can leave it out.
      if(request.getPassword() != null) {
        di.setPassword(request.getPassword());
      }
    
      // Example of the three cases: an item still pending creation takes the new type, applies its
      // edits and the requested confirmation; otherwise critical changes are left staged and
      // marked CHANGE_PENDING; any other edit is applied at once and the machine name synced.
      if (di.getStateInfo().getChangeStatus().createIsPending()) {
        di.setType(request.getType());
        di.applyEditChanges();
        di.setConfirmed(request.getConfirmed());
      } else if (di.areCriticalChanges()) {
        di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
      } else {
        di.applyEditChanges();
        updatePhysicalMachineName(di);
      }
      di = gr.save(di);
      gr.save(di.getStateInfo());  
      
      return di;  
    } finally {
      lockService.unlock(lock);
    }
  }
  
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void rollback(PhysicalDiscoveryItem di) throws LockServiceException {
    LockResult lock = null;
    try {
      di = gr.reattach(di);
      if (!di.getStateInfo().getChangeStatus().hasChanges()) {
      	return;
  	  }
      lock = lockExclusively(di, LockOwner.create(Lang.get("physical.services.discovery.item.lock.rollback")),
                                 LockingConstants.LOCK_REASON.ROLLBACK);
      // Reattached again once the lock is held, so the revert acts on that instance.
      di = gr.reattach(di);

      di.rollbackEditChanges();
      di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
      
      // Flushed first so the machine name update reads the reverted item name.
      gr.saveAndFlush(di);
      
      updatePhysicalMachineName(di);
    }finally{
      lockService.unlock(lock);
    }
  }
}
