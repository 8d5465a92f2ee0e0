package com.company.product.hypervisors.physical.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryItemServiceException;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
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
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for common functionality for {@link PhysicalDiscoveryItem}
 *
 */
@Service
public class PhysicalDiscoveryItemService {
    @Autowired
    @Qualifier(value = "AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;

    /**
     * Get the physical discovery items those have not been finalized yet.
     * 
     * @return the collection of items those have not been finalized yet.
     * @throws PhysicalDiscoveryItemServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<PhysicalDiscoveryItem> getInIntermediateStatuses() throws PhysicalDiscoveryItemServiceException {
        try {
            // Aliasing "stateInfo" lets the path "stateInfo.status" resolve. Any item whose status
            // is one of the intermediate states matches. REQUIRES_NEW means the query sees only
            // committed rows, not the caller's pending changes.
            return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            // Every failure, including Errors, is wrapped so callers handle a single exception
            // type.
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Convenient method to update the {@link PhysicalDiscoveryItem} state
     * information and refresh the object to be able to save edit in it.
     * 
     * @param di
     *            {@link PhysicalDiscoveryItem} to set state
     * @param state
     *            state to set
     * @param isPreserveAlarm
     * @param preserveAlarms
     * @throws PhysicalDiscoveryItemServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public PhysicalDiscoveryItem setState(PhysicalDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm,
            Class... preserveAlarms)
            throws PhysicalDiscoveryItemServiceException {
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
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ? "physical.services.discovery.item.state.change1" : "physical.services.discovery.item.state.change2",
                            state);
            return di;
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Convenient method to set status in a current {@link PhysicalDiscoveryItem}.
     * This method updates the status in a new transaction.
     * 
     * @param di
     *            {@link PhysicalDiscoveryItem} to set status
     * 
     * @param status
     *            status to set
     * @throws PhysicalDiscoveryItemServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setStatus(PhysicalDiscoveryItem di, StateInfo.STATUS status) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // A null reattach result, or a status equal to the current one, does nothing: no save
            // and no log event.
            if (di != null && di.getStateInfo().getStatus() != status) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Any status other than NONE clears the alert. Setting NONE keeps it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                // Only the state info is saved, not the whole item.
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "physical.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets the confirm to proceed flag for the physical discovery item.
     * 
     * @param di
     * @param confirmToProceed
     * @throws PhysicalDiscoveryItemServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setConfirmToProceed(PhysicalDiscoveryItem di, Boolean confirmToProceed,
            CommonConstants.CONFIRM_REASON confirmReason) throws PhysicalDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            di.setConfirmToProceed(confirmToProceed).setConfirmReason(confirmReason);
            // There is no flush here, so the write reaches the database when this new transaction
            // commits.
            gr.save(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Gets the available list of object by a host.
     */
    public List<PhysicalDiscoveryItem> getByHost(String host) {
        // This is an exact match on host, with no restriction and no exception wrapping. Runtime
        // failures propagate unchanged.
        return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, null, "host", host);
    }

    /** Finds the discovery items using the specified credential as current or previous one. */
    public List<PhysicalDiscoveryItem> getByCredentialVid(String credentialVid) {
        // Disjunction: an item matches if either its current or its previous credential vid equals
        // the argument.
        return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, Restriction.useDisjunction(),
                "credentialVid", credentialVid, "credentialVidPrevious", credentialVid);
    }

    /**
     * Resolves credentials for the specified details. Either uses "substitute"
     * credentials built upon host & username input fields or existing
     * credentials obtained from the inventory.
     */
    public Credential getCredentials(PhysicalDiscoveryItem di) {
        // An assigned item with a credential vid is resolved as the master system. Any other item
        // with a vid is looked up directly.
        if (di.getCredentialVid() != null && MultiTenantUtils.isAssignedDiscoveryItem(di)) {
            try {
                final String credentialMasterVid = di.getCredentialVid();
                return new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        return (T) InventoryUtils.getExisting(gr, credentialMasterVid);
                    }
                }.runAsMasterSystem();
            } catch (Exception t) {
                // Any lookup failure is logged, then reported as ItemNoLongerExistsException
                // naming the vid.
                alerter.error(t);
                throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", di.getCredentialVid()));
            }
        } else if (di.getCredentialVid() != null) {
            return InventoryUtils.getExisting(gr, di.getCredentialVid());
        }
        // substitute credentials based on host & username input
        return new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(di.getUsername())
                .setPassword(di.getPassword());
    }

    /** Updates last viewed of existing physical discovery item in db. */
    public void updateLastViewed(Long id) throws PhysicalDiscoveryItemServiceException {
        try {
            PhysicalDiscoveryItem di = InventoryUtils.get(gr,
                    InventoryTypeService.toVid(PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM, id));
            // An id with no matching item is silently ignored.
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets flag indicating error 326 is shown for specified physical item.
     * 
     * @param di
     * @param error326Shown
     * @throws PhysicalDiscoveryItemServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setError326Shown(PhysicalDiscoveryItem di, Boolean error326Shown)
            throws PhysicalDiscoveryItemServiceException {
        try {
            // get existing
            di = gr.reattach(di);
            // update flag
            di.setError326Shown(error326Shown);
            gr.save(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Sets flag indicating the info is shown for specified physical item.
     * 
     * @param di
     * @param eventMisc3Shown
     * @throws PhysicalDiscoveryItemServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setEventMisc3Shown(PhysicalDiscoveryItem di, Boolean eventMisc3Shown)
            throws PhysicalDiscoveryItemServiceException {
        try {
            // get existing
            di = gr.reattach(di);
            // update flag
            di.setEventMisc3Shown(eventMisc3Shown);
            gr.save(di);
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }

    /**
     * Get the physical discovery items by Proxy Transporter.
     * 
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public List<PhysicalDiscoveryItem> getByProxyTransporter(
            TransporterHost proxyTransporter) throws PhysicalDiscoveryItemServiceException {
        try {
            // Items are matched by the transporter's vid, not by the object itself.
            return gr.getMultipleByAttribute(PhysicalDiscoveryItem.class, null, "proxyTransporterVid",
                    InventoryTypeService.toVid(proxyTransporter));
        } catch (Throwable t) {
            throw new PhysicalDiscoveryItemServiceException(t);
        }
    }
}
