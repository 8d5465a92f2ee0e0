/*
 * Keeps the lifecycle fields of vCloud discovery items: state, status, the confirm-to-proceed flag
 * and the last-viewed time. It also looks items up by intermediate status or by host. Each write
 * method first reattaches the given item, then saves it inside a transaction rolled back on any
 * Throwable. setState on an OK state also commits the pending edits of the item and of its virtual
 * centers through VirtualCenterService, and clears alarms. Failures are wrapped in
 * VcloudDiscoveryItemServiceException, except in getByHost, which uses VcloudDiscoveryException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.hypervisors.vcloud.discovery.VcloudDiscoveryException;
import com.company.product.hypervisors.vcloud.discovery.core.model.StateInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryItemServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VcloudDiscoveryItemService {
	@Autowired
	@Qualifier(value="AlerterDiscovery")
	private Alerter alerter;
	@Autowired 
	private GenericResolver gr; 
	@Autowired
	private VirtualCenterService virtualCenterService; 
	
	@Transactional(readOnly = true)
	public Collection<VcloudDiscoveryItem> getInIntermediateStatuses() throws VcloudDiscoveryItemServiceException {
		try {
			return gr.getMultipleByAttribute(
				VcloudDiscoveryItem.class, 
				Restriction.withAlias("stateInfo"),
				"stateInfo.status", StateInfo.STATUS.getIntermediateStates());
		} catch (Throwable t) {
			throw new VcloudDiscoveryItemServiceException(t);
		} 
	}
	
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void setState(VcloudDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, Class... preserveAlarms) throws VcloudDiscoveryItemServiceException {
		try {
			// Reassigned so that all later changes go to the instance reattach returns. The
			// caller's reference is not updated.
			di = gr.reattach(di);
			di.getStateInfo()
			  .setState(state)
			  .setStatus(StateInfo.STATUS.NONE)
			  .setProgress(0);
			// Only an OK state clears the alert, applies pending edits and resets the change
			// status. A failing state leaves them as they are.
			if (state.isOk()) {
				di.getStateInfo().setAlert(null);
				di.applyEditChanges();
				di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
				// If isPreserveAlarm is true, every alarm is kept. Otherwise, when alarm classes
				// are given, events of those classes are kept while the alarms are cleared; a null
				// or empty array clears all alarms for the item.
				if (!isPreserveAlarm) {
					if (preserveAlarms != null && preserveAlarms.length > 0) {
						alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
					} else {
						alerter.clearAlarmsForItem(di);
					}
				}
				// Applies the pending edits of every virtual center of this item in the same
				// transaction, so a failure there also rolls back the item's own changes.
				virtualCenterService.applyEditChanges(di);
			}
			gr.saveAndFlush(di);
			// The message key depends on state.isOk(), and the state itself is the message
			// argument.
			alerter.l7info(
				Options.prefixedBy(di), 
				state.isOk() ? "vcloud.services.discovery.item.state.change1" : "vcloud.services.discovery.item.state.change2", 
				new Object[]{state});
		} catch (Throwable t) {
			throw new VcloudDiscoveryItemServiceException(t);
		}
	}
	
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void setStatus(VcloudDiscoveryItem di, StateInfo.STATUS status) throws VcloudDiscoveryItemServiceException {
		try {
			di = gr.reattach(di);
			// A null item after reattach, or a status equal to the current one, means nothing is
			// saved or logged, so repeating the same status has no effect.
			if(di != null && di.getStateInfo().getStatus() != status) {
				StateInfo stateInfo = di.getStateInfo();
				stateInfo.setStatus(status);
				// Any status other than NONE clears the alert. Setting NONE keeps it.
				if(StateInfo.STATUS.NONE != status) {
					stateInfo.setAlert(null);
				}
				// Saves the StateInfo object itself rather than the discovery item.
				gr.saveAndFlush(stateInfo);
				alerter.l7info(
					Options.prefixedBy(di), 
					"vcloud.services.discovery.item.status.change", 
					new Object[]{status});
			}
		} catch (Throwable t) {
			throw new VcloudDiscoveryItemServiceException(t);
		} 
	}
	
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void setConfirmToProceed(VcloudDiscoveryItem di, Boolean confirmToProceed) throws VcloudDiscoveryItemServiceException  {
		try {
			di = gr.reattach(di);
			di.setConfirmToProceed(confirmToProceed);
			gr.save(di);
		} catch (Throwable t) {
			throw new VcloudDiscoveryItemServiceException(t);
		}
	}
	
	/**
	 * Records the current time as the item's last view. The transaction is writable, since
	 * readOnly defaults to false.
	 */
	@Transactional(rollbackFor = Throwable.class)
	public void updateLastViewedState(VcloudDiscoveryItem di) throws VcloudDiscoveryItemServiceException  {
		try {
			di = gr.reattach(di);
			di.setViewed(DatetimeUtils.getCurrentDatetime());
			gr.save(di);
		} catch (Throwable t) {
			throw new VcloudDiscoveryItemServiceException(t);
		}
	}

	/**
	 * Unlike the other methods, this one wraps failures in VcloudDiscoveryException.
	 */
	public VcloudDiscoveryItem getByHost(String host) throws VcloudDiscoveryException {
		try {
			return gr.getSingleByAttribute(VcloudDiscoveryItem.class, null, "host", host);
		} catch (Throwable t) {
			throw new VcloudDiscoveryException(t);
		} 
	}
}
