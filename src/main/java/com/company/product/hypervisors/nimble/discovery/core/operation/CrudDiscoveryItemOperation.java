/*
 * Creates, reads, updates and moves Nimble discovery items between statuses and states. Creation
 * starts an item as CREATE_PENDING with state OK and progress 0. Update takes an exclusive EDIT
 * lock, copies the request values and either applies them at once or marks the item
 * CHANGE_PENDING, releasing the lock in a finally block. Status changes are written only when the
 * status really differs. State changes go to an OK or an INACCESSIBLE handler, each of which
 * resets status and progress, saves the item and sends an info alert.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation;

import com.company.product.hypervisors.nimble.discovery.core.call.CreateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.call.UpdateHpeNimbleDiscoveryItemRequest;
import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CrudDiscoveryItemOperation extends AbstractDiscoveryOperation {

  /**
   * The "AlerterDiscovery" alerter sends the l7info status and state messages and clears the
   * alarms for an item when it returns to OK.
   */
  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter<EventConstants.SOURCE> alerter;

  /**
   * Rollback is set for any Throwable, so a failure in either save below undoes the whole
   * creation.
   */
  @Transactional(rollbackFor = Throwable.class)
  public HpeNimbleDiscoveryItem create(CreateHpeNimbleDiscoveryItemRequest request) {

    HpeNimbleStateInfo stateInfo =
        new HpeNimbleStateInfo()
            .setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.CREATE_PENDING)
            .setStatus(HpeNimbleStateInfo.STATUS.NONE)
            .setState(Stateful.STATE.OK)
            .setProgress(0);

    HpeNimbleDiscoveryItem discoveryItem =
        new HpeNimbleDiscoveryItem()
            .setName(request.getName())
            .setHost(request.getHost())
            .setPort(request.getPort())
            .setUsername(request.getUsername())
            .setPassword(request.getPassword())
            .setPreventModification(false)
            .setStateInfo(stateInfo)
            .setDeviceType(request.getDeviceType());

    // We call applyEditChanges() here because when CREATE_PENDING there are no differences between edit changes and current
    // properties set.
    discoveryItem.applyEditChanges();

    // The state info is saved ahead of the item, and only the item returned by the second save is
    // handed back.
    gr.save(discoveryItem.getStateInfo());
    return gr.save(discoveryItem);
  }

  /**
   * A missing id raises DISCOVERY_NOT_FOUND, so callers never receive null.
   */
  public HpeNimbleDiscoveryItem get(Long id) throws HpeNimbleDiscoveryException {
    HpeNimbleDiscoveryItem discoveryItem = gr.get(HpeNimbleDiscoveryItem.class, id);
    if (discoveryItem == null) {
      throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.DISCOVERY_NOT_FOUND);
    }
    return discoveryItem;
  }

  public List<HpeNimbleDiscoveryItem> getAll() {
    return gr.getAll(HpeNimbleDiscoveryItem.class);
  }

  public List<HpeNimbleDiscoveryItem> getDiscoveryItemsByHost(String host) {
    // Items are matched by their "host" attribute being equal to the given host; an unknown host
    // gives whatever the resolver returns for no match.
    return gr.getMultipleByAttribute(HpeNimbleDiscoveryItem.class, null, new Object[] {"host", host});
  }

  /**
   * If request is valid and there are changes, current state will not be affected. Discovery
   * item changes ONLY if success is returned by this method.
   *
   * @param request The request containing needed discovery item params.
   * @return {@link HpeNimbleDiscoveryItem}
   */
  @Transactional(rollbackFor = Throwable.class)
  public HpeNimbleDiscoveryItem update(
      HpeNimbleDiscoveryItem discoveryItem, UpdateHpeNimbleDiscoveryItemRequest request)
      throws HpeNimbleDiscoveryException {
    // From here on the lock, the edits and the saves all use the reattached instance, not the
    // argument.
    HpeNimbleDiscoveryItem updatingDiscoveryItem = gr.reattach(discoveryItem);
    // It starts as null so that the finally block can still call unlock when lockExclusively
    // throws before assigning it.
    LockResult lockResult = null;
    try {
      lockResult =
          lockExclusively(
              updatingDiscoveryItem,
              LockOwner.create(Lang.get("hpe.nimble.services.discovery.item.lock.update",
                  new Object[] {discoveryItem.getDeviceTypeName()})),
              LockingConstants.LOCK_REASON.EDIT);

      // The setters return the item, so the chain can end on its state info; clearing the alert
      // means an edited item starts with no old alert.
      updatingDiscoveryItem
          .setName(request.getName())
          .setHost(request.getHost())
          .setPort(request.getPort())
          .setUsername(request.getUsername())
          .setPassword(request.getPassword())
          .getStateInfo()
          .setAlert(null); // to reset alert in case it ever existed.

      // For example, an item still CREATE_PENDING takes the new values at once; an existing item
      // with critical changes becomes CHANGE_PENDING and keeps its current values; any other edit
      // is applied directly.
      if (updatingDiscoveryItem.getStateInfo().getChangeStatus().createIsPending()) {
        updatingDiscoveryItem.applyEditChanges();
      } else if (updatingDiscoveryItem.isCriticalChanges()) {
        updatingDiscoveryItem
            .getStateInfo()
            .setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.CHANGE_PENDING);
      } else {
        // No critical changes, so the new values are applied directly.
        updatingDiscoveryItem.applyEditChanges();
      }
      // Here the item is saved before its state info, the reverse of the order in create.
      final HpeNimbleDiscoveryItem savedDiscoveryItem = gr.save(updatingDiscoveryItem);
      gr.save(updatingDiscoveryItem.getStateInfo());
      return savedDiscoveryItem;
    } catch (LockServiceException exception) {
      String message = Lang.get("hpe.nimble.services.discovery.item.exception.message.locking",
          new Object[] {updatingDiscoveryItem});
      throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.LOCKING_SERVICE_EXCEPTION,
          exception, message)
          .setDiscoveryItem(updatingDiscoveryItem);
    } finally {
      // Runs on success and on every failure, so the EDIT lock is released on both paths.
      lockService.unlock(lockResult);
    }
  }

  public void changeDiscoveryItemStatus(
      HpeNimbleDiscoveryItem discoveryItem, HpeNimbleStateInfo.STATUS status) throws HpeNimbleDiscoveryException {
    HpeNimbleDiscoveryItem processingDiscoveryItem = gr.reattach(discoveryItem);
    try {
      // The lambda cannot assign a local variable, so the flag is an AtomicBoolean; it starts true
      // and becomes false only when the status already matches.
      final AtomicBoolean hasChangedStatus = new AtomicBoolean(true);
      gr.write(
          () -> {
            final HpeNimbleStateInfo stateInfo = processingDiscoveryItem.getStateInfo();
            // only save the change if the status is actually different
            if (stateInfo.getStatus() == status) {
              hasChangedStatus.set(false);
              return;
            }
            stateInfo.setStatus(status);
            // The alert is cleared for any status other than NONE; going back to NONE keeps an
            // existing alert.
            if (HpeNimbleStateInfo.STATUS.NONE != status) {
              // if we are not setting the status back to none, then remove any active alerts.
              stateInfo.setAlert(null);
            }
            gr.saveAndFlush(stateInfo);
          });
      // For example, NONE to NONE saves nothing and sends no alert, while a real change sends one
      // info alert.
      if (hasChangedStatus.get()) {
        alerter.l7info(
            getAlertPrefixOption(processingDiscoveryItem),
            "hpe.nimble.services.discovery.item.status.change",
            new Object[] {processingDiscoveryItem.getDeviceTypeName(), status});
      }
    } catch (Exception e) {
      throw new HpeNimbleDiscoveryException(HpeNimbleDiscoveryException.ExceptionType.CANNOT_UPDATE_DISCOVERY_ITEM);
    }
  }

  /**
   * Only OK and INACCESSIBLE are handled; any other state leaves the item as it is.
   */
  @Transactional(rollbackFor = Throwable.class)
  public void changeDiscoveryItemState(HpeNimbleDiscoveryItem discoveryItem, Stateful.STATE state) {
    if (state == Stateful.STATE.OK) {
      changeDiscoveryItemToOkState(discoveryItem);
    } else if (state == Stateful.STATE.INACCESSIBLE) {
      changeDiscoveryItemStateToInAccessible(discoveryItem);
    }
  }

  /**
   * The change status and pending edits are left alone here, and the alert is not cleared, unlike
   * the OK path.
   */
  private void changeDiscoveryItemStateToInAccessible(HpeNimbleDiscoveryItem discoveryItem) {
    discoveryItem
        .getStateInfo()
        .setState(Stateful.STATE.INACCESSIBLE)
        .setStatus(HpeNimbleStateInfo.STATUS.NONE)
        .setProgress(0);

    gr.saveAndFlush(discoveryItem);
    alerter.l7info(
        getAlertPrefixOption(discoveryItem),
        "hpe.nimble.services.discovery.item.state.change",
        new Object[] {discoveryItem.getDeviceTypeName(), Stateful.STATE.INACCESSIBLE});
  }

  /**
   * Edits are applied before the change status is reset to NONE, so pending values become current
   * ones; the alarms are cleared before the item is saved and the OK alert is sent.
   */
  private void changeDiscoveryItemToOkState(HpeNimbleDiscoveryItem discoveryItem) {
    discoveryItem.getStateInfo().setState(Stateful.STATE.OK).setStatus(HpeNimbleStateInfo.STATUS.NONE).setProgress(0);
    discoveryItem.getStateInfo().setAlert(null);
    discoveryItem.applyEditChanges();
    discoveryItem
        .getStateInfo()
        .setChangeStatus(HpeNimbleStateInfo.CHANGE_STATUS.NONE);
    alerter.clearAlarmsForItem(discoveryItem);
    gr.saveAndFlush(discoveryItem);
    alerter.l7info(
        getAlertPrefixOption(discoveryItem),
        "hpe.nimble.services.discovery.item.state.ok",
        new Object[] {discoveryItem.getDeviceTypeName(), Stateful.STATE.OK});
  }

  /**
   * Prefixes alert messages with the given item, so each message can be traced to its discovery
   * item.
   */
  Options getAlertPrefixOption(HpeNimbleDiscoveryItem discoveryItem) {
    return Options.prefixedBy(new Identifiable[] {discoveryItem});
  }
}
