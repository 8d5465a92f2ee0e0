package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;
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

@Service
public class HypervDiscoveryItemService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter			alerter;
	@Autowired
	private GenericResolver	gr;

	/**
	 * Gets all discovery items with intermediate status values.
	 * 
	 * @throws HypervDiscoveryServiceException
	 */
	@Transactional(readOnly = true)
	public Collection<HypervDiscoveryItem> getInIntermediateStatuses() throws HypervDiscoveryServiceException {
		try {
			// The alias lets the query filter on the nested stateInfo.status. Items whose status
			// is any intermediate value are returned.
			return gr.getMultipleByAttribute(HypervDiscoveryItem.class, Restriction.withAlias("stateInfo"), "stateInfo.status", StateInfo.STATUS.getIntermediateStates());
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Set the specified state and clear the discovery item's status by
	 * setting it to STATUS.NONE. If the state is OK and isPreserveAlarm is
	 * false, any alarms for the item except those identified for preservation
	 * will be cleared.
	 * 
	 * @param di instance of the item.
	 * @param state
	 * @param isPreserveAlarm
	 * @param preserveAlarms the types of alarms that should be preserved i.e.
	 *            not cleared.
	 * @return the updated discovery item.
	 * @throws HypervDiscoveryServiceException
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	public HypervDiscoveryItem setState(HypervDiscoveryItem di, Stateful.STATE state, boolean isPreserveAlarm, @SuppressWarnings("rawtypes") Class... preserveAlarms)
			throws HypervDiscoveryServiceException {
		try {
			// Changes are made on the reattached instance, and that instance is returned, so
			// callers should use the return value.
			di = gr.reattach(di);
			// Status goes to NONE and progress to 0 whether or not the new state is OK.
			di.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
			// The alert is cleared, pending edits are applied and the change status is reset only
			// for an OK state. A failing state keeps all three.
			if (state.isOk()) {
				di.getStateInfo().setAlert(null);
				di.applyEditChanges();
				di.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
				// isPreserveAlarm true skips alarm clearing entirely. A null or empty
				// preserveAlarms clears every alarm of the item; otherwise the listed types are
				// kept.
				if (!isPreserveAlarm) {
					if (preserveAlarms != null && preserveAlarms.length > 0) {
						alerter.clearAlarmsWithPreservedEventsForItem(di, preserveAlarms);
					} else {
						alerter.clearAlarmsForItem(di);
					}
				}
			}
			// Flushed at once rather than at commit.
			gr.saveAndFlush(di);
			alerter.l7info(Options.prefixedBy(di), state.isOk() ? "hyperv.services.discovery.item.state.change1" : "hyperv.services.discovery.item.state.change2", state);
			return di;
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Set the state info object's status to the specified value. If the status
	 * value is different from the current STATUS, then update the state info
	 * with the new value.
	 * 
	 * @param di instance of the item to update the status of.
	 * @param status
	 * @throws HypervDiscoveryServiceException
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	public void setStatus(HypervDiscoveryItem di, StateInfo.STATUS status) throws HypervDiscoveryServiceException {
		try {
			di = gr.reattach(di);
			// A null reattach result means there is no item to update, so the call does nothing.
			if (di == null) {
				return;
			}
			// When the status is unchanged, nothing is written or logged.
			if (di.getStateInfo().getStatus() != status) {
				StateInfo stateInfo = di.getStateInfo();
				stateInfo.setStatus(status);
				// Setting NONE keeps any existing alert.
				if (StateInfo.STATUS.NONE != status) {
					// any status other than NONE should not show an alert anymore
					stateInfo.setAlert(null);
				}
				// Only the state info object is saved.
				gr.saveAndFlush(stateInfo);
				alerter.l7info(Options.prefixedBy(di), "hyperv.services.discovery.item.status.change", status);
			}
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	public void setConfirmToProceed(final HypervDiscoveryItem di, final Boolean confirmToProceed, final CommonConstants.CONFIRM_REASON confirmReason) throws HypervDiscoveryServiceException {
		try {
			// The flag and the reason are always written together; null values are stored as
			// given.
			HypervDiscoveryItem inDi = gr.reattach(di);
			inDi.setConfirmToProceed(confirmToProceed).setConfirmReason(confirmReason);
			gr.save(inDi);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	public void setHostBelongsToClusterAlarmShowed(final HypervDiscoveryItem di, final Boolean hostBelongsToClusterAlarmShow) throws HypervDiscoveryServiceException {
		try {
			HypervDiscoveryItem inDi = gr.reattach(di);
			inDi.setHostBelongsToClusterAlarmShowed(hostBelongsToClusterAlarmShow);
			gr.save(inDi);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Sets the discovery item's host.
	 * 
	 * @param di the DI to set the host to.
	 * @param host
	 */
	@Transactional(readOnly = false, rollbackFor = { Throwable.class })
	public void setHost(HypervDiscoveryItem di, String host) throws HypervDiscoveryServiceException {
		try {
			di = gr.reattach(di);
			di.setHostNoRollback(host);
			gr.saveAndFlush(di);
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}
	
	public void updateLastViewed(Long id) throws HypervDiscoveryServiceException {
		try {
			// The inventory id is built from the discovery item type and the numeric id. An id
			// with no item is ignored without error.
			HypervDiscoveryItem di = (HypervDiscoveryItem)InventoryUtils.get(gr, InventoryTypeService.toVid(HypervConstants.TYPE.HYPERV_DISCOVERY_ITEM, id));
			if (di != null) {
				di.setViewed(DatetimeUtils.getCurrentDatetime());
				gr.save(di);
			}
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
		
	}

}
