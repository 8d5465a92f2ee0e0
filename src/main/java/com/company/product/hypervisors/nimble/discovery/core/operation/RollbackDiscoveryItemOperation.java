/*
 * Undoes the pending edits of a discovery item under an exclusive ROLLBACK lock. It then puts the
 * item back to state OK through CrudDiscoveryItemOperation. Nothing happens when the change status
 * reports no changes. The lock is released in a finally block.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RollbackDiscoveryItemOperation extends AbstractDiscoveryOperation {

  /**
   * Used only to run the OK state transition after a rollback.
   */
  @Autowired private CrudDiscoveryItemOperation crudOperation;

  @Transactional(rollbackFor=Throwable.class)
  public void run(HpeNimbleDiscoveryItem givenDiscoveryItem) throws HpeNimbleDiscoveryException {
    // An item with no pending changes returns before any lock is taken or anything is saved.
    if (!givenDiscoveryItem.getStateInfo().getChangeStatus().hasChanges()) {
      // no changes to be rolled back
      return;
    }
    LockResult lockResult = null;
    try {
      lockResult =
          lockExclusively(
              givenDiscoveryItem,
              LockOwner.create(Lang.get("hpe3par.services.discovery.item.lock.rollback",
                  new Object[] {givenDiscoveryItem.getDeviceTypeName()})),
              LockingConstants.LOCK_REASON.ROLLBACK);
      // The item returned by rollbackEditChanges replaces the local one, so the save, the state
      // change and any locking error all use it.
      givenDiscoveryItem = givenDiscoveryItem.rollbackEditChanges();
      gr.saveAndFlush(givenDiscoveryItem);
      // restore full state as well.
      crudOperation.changeDiscoveryItemState(givenDiscoveryItem, Stateful.STATE.OK);
    } catch (LockServiceException exception) {
      String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.locking",
          new Object[] {givenDiscoveryItem});
      throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.LOCKING_SERVICE_EXCEPTION,
          exception, message)
          .setDiscoveryItem(givenDiscoveryItem);
    } finally {
      // Runs on every path, so the ROLLBACK lock is always released, including after an early
      // failure.
      lockService.unlock(lockResult);
    }
  }
}
