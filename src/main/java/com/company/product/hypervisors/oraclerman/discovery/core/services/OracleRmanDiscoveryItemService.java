/*
 * Changes and reads the stored state of Oracle RMAN discovery items. Each public call runs in its
 * own new transaction, except the two-argument setState, which only forwards to the four-argument
 * one. Writers first reattach the passed item through the resolver, change the reattached
 * instance, flush it and then log the change through the discovery alerter. A state change resets
 * status and progress; when the state is ok it also clears the alert, applies edits and may clear
 * alarms. A status change touches only the state info, and every failure leaves as
 * OracleRmanDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * State and lookups of the Oracle RMAN discovery items.
 */
@Service
public class OracleRmanDiscoveryItemService {

    /**
     * Used both to log state and status changes and to clear an item's alarms; the qualifier picks
     * the discovery alerter bean.
     */
    @Autowired
    @Qualifier(value = "AlerterDiscovery")
    private Alerter alerter;
    /**
     * Resolver behind every query, reattach and save in this service, always used inside the new
     * transaction of the calling method.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Get the Oracle RMAN discovery items those have not been finalized yet.
     * 
     * @return the collection of items those have not been finalized yet.
     * @throws OracleRmanDiscoveryItemServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<OracleRmanDiscoveryItem> getInIntermediateStatuses() throws OracleRmanDiscoveryItemServiceException {
        try {
            // Aliasing "stateInfo" lets the path "stateInfo.status" resolve. Any item whose status
            // is one of the intermediate states matches. REQUIRES_NEW means the query sees only
            // committed rows, not the caller's pending changes.
            return gr.getMultipleByAttribute(OracleRmanDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            // Every failure, including Errors, is wrapped so callers handle a single exception
            // type.
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Convenient method to update the {@link OracleRmanDiscoveryItem} state
     * information and refresh the object to be able to save edit in it.
     * 
     * @param di
     *            {@link OracleRmanDiscoveryItem} to set state
     * @param state
     *            state to set
     * @param isPreserveAlarm
     * @param preserveAlarms
     * @throws OracleRmanDiscoveryItemServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public OracleRmanDiscoveryItem setState(OracleRmanDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm,
            Class... preserveAlarms)
            throws OracleRmanDiscoveryItemServiceException {
        // Any Throwable below, from reattach, the flush or the log call, is wrapped. rollbackFor
        // Throwable makes the new transaction roll back on that wrapped exception whether it is
        // checked or not.
        try {
            // The reattached instance, not the argument, is the one changed, saved and returned.
            di = gr.reattach(di);
            // Every state change resets status to NONE and progress to 0, whether or not the state
            // is ok.
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            // Only an ok state clears the alert, applies pending edits, resets the change status
            // and may clear alarms. A failed state keeps all of these.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                // Edits are applied before the change status is set to NONE; a state that is not
                // ok skips both, so the change status stays as it was.
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                // When isPreserveAlarm is true, no alarms are cleared, whatever preserveAlarms
                // holds.
                if (!isPreserveAlarm) {
                    // A null or empty preserveAlarms clears every alarm for the item. A non-empty
                    // one keeps alarms of the listed event classes.
                    if (preserveAlarms != null && preserveAlarms.length > 0) {
                        alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
                    } else {
                        alerter.clearAlarmsForItem(di);
                    }
                }
            }
            // Flushing inside this new transaction makes write failures surface here, so they are
            // wrapped and roll back before the log line is written.
            gr.saveAndFlush(di);
            // The message key depends only on isOk: change1 for an ok state, change2 otherwise,
            // both with the state as argument.
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "oracle.rman.services.discovery.item.state.change1" : "oracle.rman.services.discovery.item.state.change2",
                            state);
            // Callers should go on with this returned instance rather than the argument they
            // passed in.
            return di;
        } catch (Throwable t) {
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Convenient method to set status in a current {@link OracleRmanDiscoveryItem}.
     * This method updates the status in a new transaction.
     * 
     * @param di
     *            {@link OracleRmanDiscoveryItem} to set status
     * 
     * @param status
     *            status to set
     * @throws OracleRmanDiscoveryItemServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(OracleRmanDiscoveryItem di, StateInfo.STATUS status) throws OracleRmanDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // A null reattach result, or a status equal to the current one, does nothing: no save
            // and no log event.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                // Example: changing a non-NONE status to NONE saves the new status but leaves the
                // alert; changing it to any other different status also clears the alert; setting
                // the status it already has saves and logs nothing.
                stateInfo.setStatus(status);
                // Any status other than NONE clears the alert. Setting NONE keeps it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the state info is saved, not the whole item.
                gr.saveAndFlush(stateInfo);
                // Logged only after the flush, with the new status as argument.
                alerter.l7info(Options.prefixedBy(di), "oracle.rman.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            // The new transaction rolls back; the caller's own transaction, suspended meanwhile,
            // only receives the thrown exception.
            throw new OracleRmanDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets the state and, for an OK state, clears the alarms of the item.
     */
    public OracleRmanDiscoveryItem setState(OracleRmanDiscoveryItem di, Stateful.STATE state) throws OracleRmanDiscoveryItemServiceException {
        // No preserveAlarms are passed, so the varargs array is empty and, with isPreserveAlarm
        // false, an ok state clears every alarm of the item.
        return setState(di, state, false);
    }
}
