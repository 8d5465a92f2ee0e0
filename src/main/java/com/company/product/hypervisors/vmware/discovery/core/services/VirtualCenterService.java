/*
 * Keeps one persisted VirtualCenter row per vCenter server, identified by the server's instance
 * UUID and tied to the discovery item that found it. store matches the server's UUID against
 * existing rows and applies ownership rules; in update mode it can adopt the discovery item's
 * existing row. Every call to store refreshes the name, version, API version and updated time. The
 * other methods are lookups, removal and a descendant count, and each wraps its failures in
 * VirtualCenterServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DifferentVcException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service worker for VC discovery.
 */
@Service("VmwareVirtualCenterService")
public class VirtualCenterService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;
	@Autowired
	private DatacenterService datacenterService;
	@Autowired
	private EsxHostService esxHostService;

	/**
	 * Runs in one transaction that rolls back on any Throwable. A null or empty instance UUID is
	 * rejected. If the UUID already belongs to a row owned by a different discovery item, update
	 * mode throws DifferentVcException and normal mode throws VirtualCenterServiceException.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VirtualCenter store(ServiceInstance si, VmwareDiscoveryItem di, boolean updateMode)
			throws VirtualCenterServiceException, DifferentVcException {
		try {

			String instanceUuid = si.getAboutInfo().getInstanceUuid();
			if ((instanceUuid == null) || instanceUuid.isEmpty()) {
				throw new VirtualCenterServiceException(Lang.get("vmware.services.discovery.vc.with.no.uuid", di.getHost()));
			}
			VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, new Object[] { "instanceUuid", instanceUuid });
			if (vc == null) {
				// In update mode, a discovery item that already has a row under some other UUID
				// keeps that row, which takes the new UUID and logs a merge warning.
				if (updateMode) {
					VirtualCenter possibleVc = getWithDiscoveryItem(di);
					if (possibleVc == null) {
						vc = new VirtualCenter();
					} else {
						vc = possibleVc;
						vc.setInstanceUuid(instanceUuid);
						alerter.l7warn("vmware.services.discovery.found.vc.merged", vc.getName());
					}
				} else {
					vc = new VirtualCenter();
				}
			} else {
				if (!vc.getDiscoveryItem().getId().equals(di.getId())) {
					if (updateMode) {
						throw new DifferentVcException();
					} else {
						throw new VirtualCenterServiceException(
								Lang.get("vmware.services.discovery.vc.with.same.uuid", instanceUuid));
					}
				}
			}

			// The name comes from the discovery item, not from the server.
			vc.setName(di.getName()).setVersion(si.getAboutInfo().getVersion())
					.setApiVersion(si.getAboutInfo().getApiVersion()).setUpdated(DatetimeUtils.getCurrentDatetime());
			// Only unsaved rows get the added time, owner and UUID, so an existing row keeps its
			// original added date and owner.
			if (vc.getId() == null) {
				vc.setAdded(DatetimeUtils.getCurrentDatetime()).setDiscoveryItem(di).setInstanceUuid(instanceUuid);
			}

			alerter.l7info("vmware.services.discovery.found.vc", vc.getName());
			return gr.save(vc);
		} catch (DifferentVcException t) {
			throw t;
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public VirtualCenter getWithDiscoveryItem(VmwareDiscoveryItem di) throws VirtualCenterServiceException {
		try {
			return gr.getSingleByAttribute(VirtualCenter.class, null, new Object[] { "discoveryItem", di });
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}

	public VirtualCenter getByInstanceUuid(String instanceUuid) throws VirtualCenterServiceException {
		try {
			return gr.getSingleByAttribute(VirtualCenter.class, null, new Object[] { "instanceUuid", instanceUuid });
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}
	
	public void remove(VirtualCenter vc) throws VirtualCenterServiceException {
		try {
			gr.remove(vc);		
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}

	/**
	 * Adds the datacenter count to the ESX host count for this vCenter; the vCenter itself is not
	 * counted.
	 */
	public int countDescendants(@NN VirtualCenter virtualCenter) throws VirtualCenterServiceException {
		try {
			int total = 0;
			total += datacenterService.countDescendantsByVirtualCenter(virtualCenter);
			total += esxHostService.countDescendantsByVirtualCenter(virtualCenter);
			return total;
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}

}
