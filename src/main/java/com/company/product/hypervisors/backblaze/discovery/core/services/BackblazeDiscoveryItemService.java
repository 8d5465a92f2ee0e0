/*
 * Reads and updates discovery items and their state records through the generic resolver,
 * reporting changes to the discovery alerter. Status and state changes first reattach the passed
 * item so edits land on a resolver-managed entity, then save and flush inside a transaction that
 * rolls back on any throwable. setState also resets status and progress and, for an ok state,
 * applies pending edits and may clear alarms. Lookups cover items in intermediate statuses, items
 * by access key and bucket counts, and most failures are wrapped in the service exception.
 */
package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.exception.BackblazeDiscoveryItemServiceException;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeStateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackblazeDiscoveryItemService {

  @Qualifier("AlerterDiscovery")
  private final Alerter alerter;

  private final GenericResolver gr;

  public BackblazeDiscoveryItemService(@Qualifier("AlerterDiscovery") Alerter alerter, GenericResolver gr) {
    this.alerter = alerter;
    this.gr = gr;
  }

  /**
   * The stateInfo alias lets the query filter on the nested stateInfo.status, matched against the
   * list of intermediate statuses.
   */
  @Transactional(readOnly = true)
  public Collection<BackblazeDiscoveryItem> getInIntermediateStatuses() throws BackblazeDiscoveryItemServiceException {
    try {
      return gr.getMultipleByAttribute(
          BackblazeDiscoveryItem.class,
          Restriction.withAlias("stateInfo"),
          "stateInfo.status", BackblazeStateInfo.STATUS.getIntermediateStates()
      );
    } catch (Throwable t) {
      throw new BackblazeDiscoveryItemServiceException(t);
    }
  }

  /**
   * rollbackFor Throwable makes checked exceptions roll back too, which Spring does not do by
   * default.
   */
  @Transactional(rollbackFor = Throwable.class)
  public void setStatus(BackblazeDiscoveryItem di, BackblazeStateInfo.STATUS status) throws BackblazeDiscoveryItemServiceException {
    try {
      di = gr.reattach(di);
      // A null reattach result is skipped, and an unchanged status writes nothing and logs
      // nothing.
      if (di != null && di.getStateInfo().getStatus() != status) {
        BackblazeStateInfo stateInfo = di.getStateInfo();
        stateInfo.setStatus(status);
        // Any status other than NONE clears the stored alert; moving to NONE keeps it.
        if (BackblazeStateInfo.STATUS.NONE != status) {
          stateInfo.setAlert(null);
        }
        // Only the state record is saved here, not the item itself.
        gr.saveAndFlush(stateInfo);
        alerter.l7info(
            Options.prefixedBy(new Identifiable[]{di}),
            "backblaze.services.discovery.item.status.change",
            status
        );
      }
    } catch (Throwable t) {
      throw new BackblazeDiscoveryItemServiceException(t);
    }
  }

  @Transactional(rollbackFor = Throwable.class)
  public BackblazeDiscoveryItem setState(BackblazeDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms)
      throws BackblazeDiscoveryItemServiceException {
    try {
      // The reattached item is used without a null check; a null result surfaces as the wrapped
      // exception.
      di = gr.reattach(di);
      BackblazeStateInfo backblazeStateInfo = di.getStateInfo();
      backblazeStateInfo.setState(state);
      // Every state change, ok or not, resets status to NONE and progress to 0.
      backblazeStateInfo.setStatus(BackblazeStateInfo.STATUS.NONE);
      backblazeStateInfo.setProgress(0);

      // Only an ok state clears the alert, applies pending edits, sets change status to NONE and,
      // unless preserveAlarms is set, clears the item's alarms; otherwise these are left and the
      // reset message is logged.
      if (state.isOk()) {
        di.getStateInfo().setAlert(null);
        di.applyEditChanges();

        di.getStateInfo().setChangeStatus(BackblazeStateInfo.CHANGE_STATUS.NONE);
        if (!preserveAlarms) {
          alerter.clearAlarmsForItem(di);
        }
      }
      gr.saveAndFlush(di);

      alerter.l7info(
          Options.prefixedBy(new Identifiable[]{di}),
          state.isOk() ? "backblaze.services.discovery.item.state.change"
              : "backblaze.services.discovery.item.state.reset",
          state
      );
      return di;
    } catch (Throwable t) {
      throw new BackblazeDiscoveryItemServiceException(t);
    }
  }

  /**
   * Unlike the other lookups this passes no restriction, has no transaction annotation and lets
   * resolver exceptions propagate unwrapped.
   */
  public List<BackblazeDiscoveryItem> getByAccessKey(String accessKey) {
    return gr.getMultipleByAttribute(
        BackblazeDiscoveryItem.class,
        null,
        "accessKey", accessKey
    );
  }

  /**
   * The item is found by an inventory id built from the discovery-item type and the numeric id; a
   * missing item is ignored, and the save is not flushed.
   */
  public void updateLastViewed(Long id) throws BackblazeDiscoveryItemServiceException {
    try {
      final BackblazeDiscoveryItem di = InventoryUtils.get(gr,
          InventoryTypeService.toVid(BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM, id));
      if (di != null) {
        di.setViewed(DatetimeUtils.getCurrentDatetime());
        gr.save(di);
      }
    } catch (Throwable t) {
      throw new BackblazeDiscoveryItemServiceException(t);
    }
  }

  public int getBucketCount(BackblazeDiscoveryItem di) throws BackblazeDiscoveryItemServiceException {
    try {
      // Counts buckets whose discoveryItem attribute equals the given item.
      return gr.getInstanceCount(BackblazeBucket.class, null, "discoveryItem", di);
    } catch (Throwable t) {
      throw new BackblazeDiscoveryItemServiceException(t);
    }
  }

}
