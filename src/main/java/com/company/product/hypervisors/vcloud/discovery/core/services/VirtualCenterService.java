/*
 * Stores VirtualCenter records found under a vCloud discovery item and looks them up by instance
 * uuid, vCloud uuid, name or discovery item. storeVirtualCenterDiscoveryItems merges each reported
 * vCenter into a new or existing record and registers each enabled one in the DiscoveryContext,
 * keyed by instance uuid. applyEditChanges and rollbackEditChanges load all centers of an item,
 * commit or undo their staged edits, and save them. areCriticalChanges checks those staged edits.
 * getCredentials takes credentials from the VMware discovery's virtual center with the same
 * instance uuid. Failures are wrapped in VirtualCenterServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.call.VirtualCenterDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.GetCredentialsResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("VcloudVirtualCenterService")
public class VirtualCenterService {
	@Autowired
	@Qualifier(value="AlerterDiscovery")
	private Alerter alerter;
	@Autowired 
	private GenericResolver gr; 
	
	// Depends on VMware.Discovery
	@Autowired
	private com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService vmwareVirtualCenterService;
	
	/**
	 * The whole list runs in one transaction, so a failure on any item also rolls back the saves
	 * of earlier items.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void storeVirtualCenterDiscoveryItems(List<VirtualCenterDiscoveryItem> vCenterItems, DiscoveryContext context) throws VirtualCenterServiceException {
		for(VirtualCenterDiscoveryItem item : vCenterItems) {
			// Find VirtualCenter by instance uuid
			String uuid = item.getInstanceUuid();
			// The lookup sits outside the try, so if it fails, its exception propagates directly
			// and no rollbackEditChanges runs.
			VirtualCenter vc = getByUuidAndDiscoveryItem(uuid, context.getVcloudDiscoveryItem());
			try {
				if(item.getEnabled()) {
					boolean isNewVc = vc == null;
					DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
					// Uuid, owning item, director and added time are set only for a new center. An
					// existing center keeps its original values.
					if(isNewVc) {
						vc = new VirtualCenter()
							.setInstanceUuid(uuid)
							.setDiscoveryItem(context.getVcloudDiscoveryItem())
							.setVcloudDirector(context.getVcloudDirector())
							.setAdded(currentDatetime);
					}
					// When the report has no password, the stored one is kept, so a report without
					// a password never erases it. On every enabled report the condition is reset
					// to NORMAL.
					vc.setHost(item.getHost())
					  .setVcloudUuid(item.getVcloudUuid())
					  .setName(item.getName())
					  .setUsername(item.getUsername())
					  .setPassword(item.getPassword() != null ? item.getPassword() : vc.getPassword())
					  .setUpdated(currentDatetime)
					  .setEnabled(item.getEnabled())
					  .setCondition(Hierarchical.CONDITION.NORMAL);
					// Only a new center has its edits applied here. An existing center's edits
					// stay pending until applyEditChanges(di), which
					// VcloudDiscoveryItemService.setState calls on an OK state.
					if(isNewVc) {
						vc.applyEditChanges();
					}
					// Registered before the save. A later item with the same instance uuid
					// replaces this entry. Disabled items never reach the map.
					context.getVirtualCenters().put(vc.getInstanceUuid(), vc);
					gr.save(vc);
					alerter.l7info(
						"vcloud.services.discovery.found.vc", 
						new Object[]{vc.getName(), vc.getInstanceUuid()});
				} else {
					// A disabled report with no stored center is skipped. An existing center only
					// has its enabled flag changed; its other fields stay as they were.
					if(vc != null) {
						vc.setEnabled(item.getEnabled());
						gr.save(vc);
					}
				}
			} catch (Throwable t) {
				// vc is null here only when the report was disabled and no center was stored.
				if(vc != null) {
					vc.rollbackEditChanges();
				}
				throw new VirtualCenterServiceException(t);
			}
		}
	}
	
	public void remove(Collection<VirtualCenter> virtualCenters) throws VirtualCenterServiceException {
		try {
			gr.remove(virtualCenters);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		} 
	}
	
	/**
	 * Matches the instance uuid and the discovery item together, so the same vCenter found under
	 * two discovery items gives two separate records.
	 */
	public VirtualCenter getByUuidAndDiscoveryItem(String uuid, VcloudDiscoveryItem di) throws VirtualCenterServiceException {
		try {
			return gr.getSingleByAttribute(
				VirtualCenter.class, 
				null, 
				"instanceUuid", uuid, 
				"discoveryItem", di
			);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		} 
	}
	
	public VirtualCenter getByVcloudUuidAndDiscoveryItem(String vcloudUuid, VcloudDiscoveryItem di) throws VirtualCenterServiceException {
		try {
			return gr.getSingleByAttribute(
				VirtualCenter.class, 
				null, 
				"vcloudUuid", vcloudUuid, 
				"discoveryItem", di
			);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		} 
	}
	
	public VirtualCenter getByNameAndDiscoveryItem(String name, VcloudDiscoveryItem di) throws VirtualCenterServiceException {
		try {
			return gr.getSingleByAttribute(
				VirtualCenter.class, 
				null, 
				"name", name, 
				"discoveryItem", di
			);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		} 
	}
	
	public List<VirtualCenter> getWithDiscoveryItem(VcloudDiscoveryItem di) throws VirtualCenterServiceException {
		try {
			return gr.getMultipleByAttribute(
				VirtualCenter.class, 
				null, 
				"discoveryItem", di
			);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		} 
	}

	/**
	 * Returns null when no VMware virtual center has this uuid or it has no discovery item. The
	 * username and password come from that VMware discovery item, not from a vCloud record.
	 */
	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public GetCredentialsResponse getCredentials(String uuid) throws VirtualCenterServiceException {
		try {
			com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter vc = vmwareVirtualCenterService.getByInstanceUuid(uuid);
			if(vc == null || vc.getDiscoveryItem() == null) {
				return null;
			} else {
				return new GetCredentialsResponse(vc.getDiscoveryItem().getUsername(), vc.getDiscoveryItem().getPassword());
			}
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		} 	
	}
	
	/**
	 * now=true uses removeAndFlush. now=false uses plain remove.
	 */
	public void remove(VirtualCenter virtualCenter, boolean now) throws VirtualCenterServiceException {
		try {
			if(now) {
				gr.removeAndFlush(virtualCenter);
			} else {
				gr.remove(virtualCenter);
			}
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		} 
	}
	
	/**
	 * Returns true at the first center that reports critical changes. Returns false when the item
	 * has no centers.
	 */
	public boolean areCriticalChanges(VcloudDiscoveryItem di) throws VirtualCenterServiceException {
		try {
			List<VirtualCenter> virtualCenters = getWithDiscoveryItem(di);
			for(VirtualCenter vc : virtualCenters) {
				if(vc.areCriticalChanges()) {
					return true;
				}
			}
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		} 
		return false;
	}

	public void applyEditChanges(VcloudDiscoveryItem di) throws VirtualCenterServiceException  {
		try {
			List<VirtualCenter> virtualCenters = getWithDiscoveryItem(di);
			for(VirtualCenter vc : virtualCenters) {
				vc.applyEditChanges();
			}
			// Saves the whole list in one call after every center has been updated.
			gr.save(virtualCenters);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}
	
	/**
	 * Works like applyEditChanges but undoes each center's staged edits before saving the list.
	 */
	public void rollbackEditChanges(VcloudDiscoveryItem di) throws VirtualCenterServiceException {
		try {
			List<VirtualCenter> virtualCenters = getWithDiscoveryItem(di);
			for(VirtualCenter vc : virtualCenters) {
				vc.rollbackEditChanges();
			}
			gr.save(virtualCenters);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}
}
