/*
 * Reads discovery items and moves them between states and refresh statuses. setState ends a
 * refresh and records its outcome; on success it also promotes pending edits, clears the alert
 * and, unless asked not to, clears the item's alarms. setStatus records the current refresh step
 * and drops a stale alert once a non-NONE status is set. Both work on the reattached item and
 * flush before logging the change. Every failure is rethrown as
 * VmwareDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and updates the state of VMware discovery items.
 */
@Service
public class VmwareDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public VmwareDiscoveryItem getById(Long id) throws VmwareDiscoveryItemServiceException {
        try {
            return gr.get(VmwareDiscoveryItem.class, id);
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Items whose refresh was interrupted, such as by a restart.
     */
    @Transactional(readOnly = true)
    public Collection<VmwareDiscoveryItem> getInIntermediateStatuses() throws VmwareDiscoveryItemServiceException {
        try {
            // The alias makes the nested path stateInfo.status usable in the query. An item
            // matches if its status is any of the intermediate ones.
            return gr.getMultipleByAttribute(VmwareDiscoveryItem.class, Restriction.withAlias("stateInfo"), "stateInfo.status",
                    StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Items whose connections go through the given transporter.
     */
    @Transactional(readOnly = true)
    public List<VmwareDiscoveryItem> getByProxyTransporter(TransporterHost proxyTransporter) throws VmwareDiscoveryItemServiceException {
        try {
            // Items are matched on the vid computed from the transporter, not on the entity
            // itself, and come back in NAME_ASC_CI order.
            return gr.getMultipleByAttribute(VmwareDiscoveryItem.class, Restriction.NAME_ASC_CI, "proxyTransporterVid",
                    InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets the state and ends any refresh status. An OK state also clears the alert, makes pending
     * edits the applied values and, unless isPreserveAlarm is set, clears the alarms of the item.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public VmwareDiscoveryItem setState(VmwareDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm)
            throws VmwareDiscoveryItemServiceException {
        try {
            // All changes below go to the reattached instance, which is also what the method
            // returns, not the argument.
            di = gr.reattach(di);
            // Every state change ends the refresh: status becomes NONE and progress 0, whether or
            // not the state is OK.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                // Pending edits become the applied values before the change status is reset to
                // NONE.
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // Alarms are cleared only for an OK state, and only when isPreserveAlarm is false.
                if (!isPreserveAlarm) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            // Flushing writes the change within this transaction before the message is logged.
            gr.saveAndFlush(di);
            // The message key depends only on whether the new state is OK; the state itself is
            // passed as the message argument.
            alerter.l7info(Options.prefixedBy(di), state.isOk() ? "vmware.services.discovery.item.state.change1"
                    : "vmware.services.discovery.item.state.change2", state);
            return di;
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets the refresh status; any status but NONE drops the alert.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(VmwareDiscoveryItem di, StateInfo.STATUS status) throws VmwareDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Setting the status the item already has does nothing: no save and no log message.
            if (di.getStateInfo().getStatus() != status) {
                di.getStateInfo().setStatus(status);
                // Moving to NONE leaves any existing alert in place; every other status clears it.
                if (StateInfo.STATUS.NONE != status) {
                    di.getStateInfo().setAlert(null);
                }
                // Only the state info is saved, not the whole item.
                gr.saveAndFlush(di.getStateInfo());
                alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) throws VmwareDiscoveryItemServiceException {
        try {
            VmwareDiscoveryItem di = gr.get(VmwareDiscoveryItem.class, id);
            // An id with no item is ignored without an error.
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new VmwareDiscoveryItemServiceException(t);
        }
    }
}
