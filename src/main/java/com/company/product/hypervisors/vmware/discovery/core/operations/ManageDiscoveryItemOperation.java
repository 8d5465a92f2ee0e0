/*
 * Creates, edits and rolls back VMware discovery items, each in a write transaction that rolls
 * back on any Throwable. Edits and rollbacks first take an exclusive lock on the item through the
 * inherited lockExclusively and release it in a finally block. An edit is applied at once while a
 * create is still pending or when the change is not critical; otherwise it is only flagged as
 * change-pending. Every save writes the item first and then its StateInfo as a separate record.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.UpdateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryItemServiceException;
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

@Component("VmwareManageDiscoveryItemOperation")
public class ManageDiscoveryItemOperation extends AbstractVmwareDiscoveryOperation {
  /**
   * Used only by rollback, to put the item back into the OK state after its edits are undone.
   */
  @Autowired
  protected VmwareDiscoveryItemService vmwareDiscoveryItemService;

  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public VmwareDiscoveryItem create(CreateVmwareDiscoveryItemRequest request) {
    // Connection fields come from the request, every flag starts false, license editions start
    // empty, and added and updated both get the current time.
    VmwareDiscoveryItem di = new VmwareDiscoveryItem().
        setName(request.getName()).
        setHost(request.getHost()).
        setUsername(request.getUsername()).
        setPassword(request.getPassword()).
        setPort(request.getPort()).
        setStateInfo(StateInfo.createAfterInitialCreationState()).
        setAdded(DatetimeUtils.getCurrentDatetime()).
        setPreventModification(false).
        setConfirmToProceed(false).
        setConfirmed(false).
        setUpdated(DatetimeUtils.getCurrentDatetime()).
        setLicenseEditions(Collections.<String>emptyList()).
        setEsx5plusIsManagedByVcAlarmShown(false).
        setProxyTransporterVid(request.getProxyTransporterVid());

    // Applies the values just set at once, the same step update takes for a pending create or a
    // non-critical change.
    di.applyEditChanges();

    // The returned instance replaces di, and its StateInfo is then saved on its own so both
    // records are written.
    di = gr.save(di);
    gr.save(di.getStateInfo());

    return di;
  }

  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public VmwareDiscoveryItem update(UpdateVmwareDiscoveryItemRequest request) throws LockServiceException {
    LockResult lock = null;
    try {
      VmwareDiscoveryItem di = gr.reattach(request.getDiscoveryItem());

      // Taken after reattach, so if reattach throws, lock is still null when the finally block
      // runs.
      lock = lockExclusively(di,
          LockOwner.create(Lang.get("vmware.services.discovery.item.lock.update")),
          LockingConstants.LOCK_REASON.EDIT);

      // Name, host, user, port and updated time are always overwritten, and any alert on the state
      // is cleared.
      di.setName(request.getName()).
          setHost(request.getHost()).
          setUsername(request.getUsername()).
          setPort(request.getPort()).
          setUpdated(DatetimeUtils.getCurrentDatetime()).
          getStateInfo().setAlert(null);

      di.setProxyTransporterVid(request.getProxyTransporterVid());

      // A null password in the request keeps the stored one.
      if (request.getPassword() != null) {
        di.setPassword(request.getPassword());
      }

      di.setConfirmed(request.getConfirmed());

      if (di.getStateInfo().getChangeStatus().createIsPending()) {
        // create is still pending, so just write modifications into existing fields
        di.applyEditChanges();
      }
      else {
        if (di.areCriticalChanges()) {
          // flag new modifications for deferred execution. We do not perform any real update here
          di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
        }
        else {
          // we can perform changes immediately
          di.applyEditChanges();

          // Renaming the matching inventory object is best effort: any Throwable is reported
          // through the alerter, and the save below still runs.
          try {
            // discovery item naming logic assumes that either VC or standalone host exists in the scope
            // of a certain discovery item
            VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(di);
            if (vc != null) {
              vc.setName(di.getName());
            }
            else {
              // With no VC, the first host found under the item's datacenters takes the name. For
              // example, hosts [h1, h2] rename only h1, and no datacenters or no hosts means
              // nothing is renamed.
              List<Datacenter> dcList = datacenterService.getWithDiscoveryItem(di);
              if (!dcList.isEmpty()) {
                List<EsxHost> hostList = esxHostService.getByDatacenter(dcList);
                if (!hostList.isEmpty()) {
                  hostList.get(0).setName(di.getName());
                }
              }
            }
          } catch (Throwable t) {
            alerter.error(t);
          }
        }
      }

      di = gr.save(di);
      gr.save(di.getStateInfo());

      return di;

    } finally {
      lockService.unlock(lock);
    }
  }

  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void rollback(VmwareDiscoveryItem di) throws VmwareDiscoveryItemServiceException {
    LockResult lock = null;
    try {
      di = gr.reattach(di);
      // Nothing to undo, so it returns before any lock is taken and the finally block sees a null
      // lock.
      if (!di.getStateInfo().getChangeStatus().hasChanges()) {
        return;
      }

      lock = lockExclusively(di,
          LockOwner.create(Lang.get("vmware.services.discovery.item.lock.rollback")),
          LockingConstants.LOCK_REASON.ROLLBACK);

      // Reattached a second time once the lock is held, and the undo works on that instance.
      di = gr.reattach(di);
      di.rollbackEditChanges();

      // Flushed right away so the undone values are written before the state change below.
      gr.saveAndFlush(di);

      vmwareDiscoveryItemService.setState(di, Stateful.STATE.OK, true);

    } catch (Throwable t) {
      // Every failure reaches callers wrapped in this exception, and rollbackFor makes the
      // transaction roll back.
      throw new VmwareDiscoveryItemServiceException(t);
    } finally {
      lockService.unlock(lock);
    }
  }

}
