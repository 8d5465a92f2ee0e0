/*
 * Reads and changes the stored tenants: finding them by tenant and client id or by a running
 * status, stamping when one was viewed, and moving its state and status. setState and setStatus
 * write the change and then log it through the discovery alerter. setState does its work in its
 * own gr.write step instead of a declared transaction. Every failure is rethrown as
 * Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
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
 * Lookups of the added tenants, and their state and status.
 */
@Service
public class Office365DiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public List<Office365DiscoveryItem> getByTenantIdAndClientId(String tenantId, String clientId) {
        // Returns every tenant stored with both ids, and an empty list when none match.
        return gr.getMultipleByAttribute(Office365DiscoveryItem.class, null, "tenantId", tenantId, "clientId", clientId);
    }

    @Transactional(readOnly = true)
    public Collection<Office365DiscoveryItem> getInIntermediateStatuses() throws Office365DiscoveryServiceException {
        try {
            // The alias joins stateInfo, so its status can be matched against the whole set of
            // intermediate states.
            return gr.getMultipleByAttribute(Office365DiscoveryItem.class, Restriction.withAlias(new String[]{"stateInfo"}),
                    new Object[]{"stateInfo.status", StateInfo.STATUS.getIntermediateStates()});
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLastViewed(Long id) throws Office365DiscoveryServiceException {
        try {
            // The vid is built from the tenant type and the id. An id that resolves to nothing is
            // ignored without an error.
            Office365DiscoveryItem di = InventoryUtils.get(gr, InventoryTypeService.toVid(Office365Constants.TYPE.OFFICE365_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Ends the current status. An OK state also clears the alert and applies the pending edits;
     * other states keep them.
     */
    public Office365DiscoveryItem setState(Office365DiscoveryItem di, Stateful.STATE state, boolean preserveAlarms)
            throws Office365DiscoveryServiceException {
        try {
            gr.write(() -> {
                Office365DiscoveryItem discoveryItem = gr.reattach(di);
                // Every state ends the running status: status goes to NONE and progress to 0.
                discoveryItem.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
                if (state.isOk()) {
                    discoveryItem.getStateInfo().setAlert(null);
                    // Pending edits are applied only after an OK state, and the change status is
                    // then reset to NONE.
                    discoveryItem.applyEditChanges();
                    discoveryItem.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                    // preserveAlarms only matters for an OK state, because other states never
                    // clear alarms.
                    if (!preserveAlarms) {
                        alerter.clearAlarmsForItem(discoveryItem);
                    }
                }
                gr.saveAndFlush(discoveryItem);
            });
            // The change is logged after the write step returns, so a write that throws is never
            // logged as a state change.
            alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.state.change", state);
            // The caller gets a freshly reattached copy that carries the saved state.
            return gr.reattach(di);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(Office365DiscoveryItem di, StateInfo.STATUS status) throws Office365DiscoveryServiceException {
        try {
            di = gr.reattach(di);
            // The write and the log are skipped when the item is gone or already has this status,
            // so repeating a call does nothing.
            if (di != null && di.getStateInfo().getStatus() != status) {
                di.getStateInfo().setStatus(status);
                // Starting any status other than NONE clears the old alert, while a return to NONE
                // keeps it.
                if (StateInfo.STATUS.NONE != status) {
                    di.getStateInfo().setAlert(null);
                }
                // Only the state info is saved here.
                gr.saveAndFlush(di.getStateInfo());
                alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
