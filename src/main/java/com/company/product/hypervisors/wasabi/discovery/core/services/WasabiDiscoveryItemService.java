/*
 * Changes the state and status of WasabiDiscoveryItem entities and answers queries about them, all
 * through the shared GenericResolver. setState and setStatus reattach the passed item, change its
 * StateInfo, flush it in a transaction that rolls back on any Throwable, and log the change
 * through the discovery alerter. Most failures are rethrown wrapped in
 * WasabiDiscoveryItemServiceException.
 */
package com.company.product.hypervisors.wasabi.discovery.core.services;

import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryItemServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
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

@Service
public class WasabiDiscoveryItemService {
    @Autowired
    @Qualifier(value = "AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;


    @Transactional(readOnly = true)
    public Collection<WasabiDiscoveryItem> getInIntermediateStatuses() throws WasabiDiscoveryItemServiceException {
        try {
            // Returns items whose stateInfo.status is one of the intermediate statuses; the
            // stateInfo alias lets the nested path be used in the match.
            return gr.getMultipleByAttribute(WasabiDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                    "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public WasabiDiscoveryItem setState(WasabiDiscoveryItem di, Stateful.STATE state,
                                        boolean preserveAlarms) throws WasabiDiscoveryItemServiceException {
        try {
            // Reattaching first makes the edits below land on the entity the resolver tracks;
            // callers should use the returned item rather than their own copy.
            di = gr.reattach(di);

            // Any new state resets the status to NONE and the progress to 0.
            di.getStateInfo().
                    setState(state).
                    setStatus(StateInfo.STATUS.NONE).
                    setProgress(0);

            // Only an ok state clears the alert, applies pending edit changes, resets the change
            // status and, unless preserveAlarms is true, clears the item's alarms; a failed state
            // keeps all of them.
            if (state.isOk()) {
                di.getStateInfo().setAlert(null);
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                if (!preserveAlarms) {
                    alerter.clearAlarmsForItem(di);
                }
            }
            gr.saveAndFlush(di);
            // The message key differs for ok and not-ok states; both take the state as argument.
            alerter.l7info(Options.prefixedBy(di),
                    state.isOk() ?
                            "wasabi.services.discovery.item.state.change1" :
                            "wasabi.services.discovery.item.state.change2",
                    state);
            return di;
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setStatus(WasabiDiscoveryItem di,
                          StateInfo.STATUS status) throws WasabiDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);

            // Nothing is saved or logged when the item cannot be reattached or already has this
            // status, so repeating a call changes nothing.
            if ((di != null) && (di.getStateInfo().getStatus() != status)) {
                StateInfo stateInfo = di.getStateInfo();
                stateInfo.setStatus(status);
                // Moving to any status other than NONE drops the current alert; returning to NONE
                // keeps it.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                alerter.l7info(Options.prefixedBy(di), "wasabi.services.discovery.item.status.change", status);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }

    public List<WasabiDiscoveryItem> getByAccessKey(String accessKey) {
        // Unlike the other methods, a resolver failure here is not wrapped.
        return gr.getMultipleByAttribute(WasabiDiscoveryItem.class, null, "accessKey", accessKey);
    }

    public List<String> getRegions(final WasabiDiscoveryItem di) throws WasabiDiscoveryItemServiceException {
        try {
            // The reattach and initialize both run inside the resolver's readAndReturn closure, so
            // the regions collection is initialized before the closure returns it; the unchecked
            // cast relies on the List<String> result type.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    WasabiDiscoveryItem localDi = gr.reattach(di);
                    gr.initialize(localDi.getRegions());

                    return (T) localDi.getRegions();
                }
            });
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }

    public void updateLastViewed(Long id) throws WasabiDiscoveryItemServiceException {
        try {
            // The id is turned into an inventory vid for the WASABI_DISCOVERY_ITEM type before the
            // lookup; an unknown id changes nothing.
            WasabiDiscoveryItem di = InventoryUtils.get(gr,
                    InventoryTypeService.toVid(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, id));
            if (di != null) {
                di.setViewed(DatetimeUtils.getCurrentDatetime());
                gr.save(di);
            }
        } catch (Throwable t) {
            throw new WasabiDiscoveryItemServiceException(t);
        }
    }
}
