/*
 * Persists lifecycle changes of a Nutanix discovery item: its state, status, progress, alert and a
 * few flags. Each mutating method reattaches the given item through the GenericResolver before
 * changing it, then saves within a transaction that rolls back on any Throwable. State changes may
 * also clear the item's alarms through the Alerter, and state and status transitions are logged.
 * Failures come back as NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for {@link com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem}
 */
@Service
public class NutanixDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * The stateInfo alias lets the query filter on the nested stateInfo.status path against the
     * whole set of intermediate statuses.
     */
    @Transactional(readOnly = true)
    public Collection<NutanixDiscoveryItem> getInIntermediateStatuses() throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Every call resets status to NONE and progress to 0. Only an OK state also drops the alert,
     * applies pending edit changes, sets change status to NONE and clears alarms. Alarms are kept
     * when preserveAlarm is true. When alarm classes are given, they are passed to
     * clearAlarmsWithPreservedEventsForItem; with none given, all alarms of the item are cleared.
     * Callers should use the returned reattached instance.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public NutanixDiscoveryItem setState(final NutanixDiscoveryItem di, final Stateful.STATE state,
                                                final boolean preserveAlarm, final Class... alarmList) throws NutanixDiscoveryServiceException {
        try {
            NutanixDiscoveryItem currentDi = di;
            currentDi = gr.reattach(currentDi);
            currentDi.getStateInfo().setState(state)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);
            if (state.isOk()) {
                currentDi.getStateInfo().setAlert(null);
                currentDi.applyEditChanges();
                currentDi.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                if (!preserveAlarm) {
                    if (alarmList != null && alarmList.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(currentDi, alarmList);
                    } else {
                        alerter.clearAlarmsForItem(currentDi);
                    }
                }
            }
            // Saved and flushed before logging, so a flush failure skips the log line and rolls
            // the transaction back.
            gr.saveAndFlush(currentDi);
            alerter.l7info(Options.prefixedBy(currentDi), state.isOk() ? "nutanix.services.di.state.change1" :
                    "nutanix.services.di.state.change2", state);
            return currentDi;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Does nothing, neither saving nor logging, when reattach yields null or the status is
     * unchanged. Moving to any status other than NONE clears the alert; moving to NONE keeps it.
     * The StateInfo itself is saved here, not the item.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(NutanixDiscoveryItem di, StateInfo.STATUS status) throws NutanixDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            if (di != null) {
                if (di.getStateInfo().getStatus() != status) {
                    StateInfo stateInfo = di.getStateInfo();
                    stateInfo.setStatus(status);
                    if (StateInfo.STATUS.NONE != status) {
                        stateInfo.setAlert(null);
                    }
                    gr.saveAndFlush(stateInfo);
                    alerter.l7info(Options.prefixedBy(di), "nutanix.services.di.status.change", status);
                }
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Uses save without a flush, unlike setState and setHost.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setConfirmToProceed(NutanixDiscoveryItem di, Boolean confirmToProceed) throws NutanixDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed);
            gr.save(di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Uses setHostNoRollback, then saves and flushes immediately within this transaction.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHost(NutanixDiscoveryItem di, String host) throws NutanixDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setHostNoRollback(host);
            gr.saveAndFlush(di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setHasNoTransporterAlarmShowed(NutanixDiscoveryItem di, Boolean clusterNoTransporterAlarmShowed)
            throws NutanixDiscoveryServiceException {
        try {
            di = gr.reattach(di);
            di.setHasNoTransporterAlarmShowed(clusterNoTransporterAlarmShowed);
            gr.save(di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Looks the item up by its numeric id converted to an inventory vid; an unknown id is silently
     * ignored. The viewed time is set to the current datetime, and the method carries no
     * transaction annotation of its own.
     */
    public void updateLastViewed(Long id) throws NutanixDiscoveryServiceException {
        try {
            NutanixDiscoveryItem di = InventoryUtils.get(gr,
                    InventoryTypeService.toVid(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
