/*
 * Reads and updates the persisted state of 3PAR discovery items. It finds items still in an
 * intermediate status or matching a host, and it records state and status changes, logging each
 * change through the discovery alerter. setState and setStatus both reattach the item before
 * changing it and flush the change at once.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.hypervisors.hpe3par.discovery.core.services.exception.Hpe3ParDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class Hpe3ParDiscoveryItemService {

	@Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
	
	@Autowired
	private GenericResolver gr;
	
	
	/**
	 * Runs in its own read-only transaction, independent of any caller's. Returns the items whose
	 * state info status is in the intermediate set from StateInfo.STATUS.
	 */
	@Transactional(readOnly = true, propagation=Propagation.REQUIRES_NEW)
    public Collection<Hpe3ParDiscoveryItem> getInIntermediateStatuses() throws Hpe3ParDiscoveryItemServiceException {
        try {
            return gr.getMultipleByAttribute(Hpe3ParDiscoveryItem.class, 
            		Restriction.withAlias("stateInfo"),
            		"stateInfo.status", StateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryItemServiceException(t);
        }
    }
	
	
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Hpe3ParDiscoveryItem setState(Hpe3ParDiscoveryItem di, Stateful.STATE state) throws Hpe3ParDiscoveryItemServiceException {
        try {
            di = gr.reattach(di); // always reattach as the state info is updated below
            
            di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            if (state.isOk()) {
            	// an ok state should not hold an alert
                di.getStateInfo().setAlert(null);
                
                di.applyEditChanges();
                di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(di);
            } 
            
            gr.saveAndFlush(di);
            
            alerter.l7info(Options.prefixedBy(di), 
            		state.isOk() ? "hpe3par.services.discovery.item.state.change1" 
            				:  "hpe3par.services.discovery.item.state.change2", 
            				di.getDeviceTypeName(), state);
            
            return di;
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryItemServiceException(t);
        }
    }
	
	/**
	 * Commits in a separate transaction of its own, so the status change persists even if the
	 * caller's transaction later rolls back.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation=Propagation.REQUIRES_NEW)
    public void setStatus(Hpe3ParDiscoveryItem di, StateInfo.STATUS status) throws Hpe3ParDiscoveryItemServiceException {
        try {
            di = gr.reattach(di);
            // Does nothing when reattach yields null or the status is unchanged, so repeated calls
            // neither save nor log.
            if (di != null && di.getStateInfo().getStatus() != status) {
            	StateInfo stateInfo = di.getStateInfo();
            	stateInfo.setStatus(status);
                // Any status other than NONE clears the alert; only the state info entity is
                // saved.
                if (StateInfo.STATUS.NONE != status) {
                    stateInfo.setAlert(null);
                }
                gr.saveAndFlush(stateInfo);
                
                alerter.l7info(Options.prefixedBy(di), "hpe3par.services.discovery.item.status.change", di.getDeviceTypeName(), status);
            }
        } catch (Throwable t) {
            throw new Hpe3ParDiscoveryItemServiceException(t);
        }
    }	

	/**
	 * Unlike the other methods here, this has no transaction annotation and lets lookup exceptions
	 * propagate unwrapped.
	 */
	public  List<Hpe3ParDiscoveryItem> getByHost(String host) {
		return gr.getMultipleByAttribute(Hpe3ParDiscoveryItem.class, null, "host", host);
	}
	
}
