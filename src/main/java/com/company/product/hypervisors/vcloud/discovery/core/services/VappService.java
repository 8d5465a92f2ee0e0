/*
 * Saves a vApp from its record and detail document, then its networks, then its machines. Each
 * machine goes through VirtualMachineService using a session on the vCenter that holds it.
 * Sessions opened during one store call are shared by all machines of the vApp in a map keyed by
 * vCenter id, and closed when the call ends. Stored vApps, networks and profiles are added to the
 * discovery context for the steps that follow. refresh re-reads one vApp from vCloud and reuses
 * store; the remaining methods look up or remove stored vApps and networks.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.call.DiscoverVmRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the vApps of a vCloud Director with their networks and machines.
 */
@Service("VcloudVappService")
public class VappService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private VirtualDatacenterService virtualDatacenterService;

	@Autowired
	private VirtualCenterService virtualCenterService;

	@Autowired
	private StorageProfileService storageProfileService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private VcloudDirectorService vcloudDirectorService;

	/**
	 * Creates or updates a vApp from its record and document, then its networks and its machines, each machine as its
	 * vCenter describes it. Returns null when the virtual datacenter of the vApp is not stored. A machine that cannot
	 * be read is reported and the others go on.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public Vapp store(VAppRecord rec, VAppDetails details, DiscoveryContext context) throws VappServiceException {
		// vCenter id to open session; filled by discoverVm and closed in finally, even when store
		// fails.
		Map<Long, ServiceInstance> sessions = new HashMap<>();
		try {
			VcloudDiscoveryItem di = context.getVcloudDiscoveryItem();
			// The datacenter must be stored first; without it the vApp is skipped with a warning.
			VirtualDatacenter vdc = virtualDatacenterService.getByUuidAndDiscoveryItem(VcloudUtils.getUuidFromDetailLink(rec.getVdcHref()), di);
			if (vdc == null) {
				alerter.l7warn("vcloud.services.discovery.vapp.vdc.not.found", rec.getName(), rec.getVdcName());
				return null;
			}
			String uuid = VcloudUtils.getUuidFromDetailLink(rec.getHref());
			// A vApp is identified by its uuid within the discovery item.
			Vapp vapp = gr.getSingleByAttribute(Vapp.class, null, "uuid", uuid, "discoveryItem", di);
			if (vapp == null) {
				vapp = new Vapp();
			}
			DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			VirtualCenter vc = null;
			// The first machine whose vCenter link names a stored vCenter wins. For machines [no
			// link, link to an unknown vCenter, link to Y], the vApp gets Y. With no match the
			// datacenter's vCenter is used.
			for (VAppDetails.VmDetails vmDetails : details.getVms()) {
				if (vc == null && vmDetails.getVimServerHref() != null) {
					vc = virtualCenterService.getByVcloudUuidAndDiscoveryItem(VcloudUtils.getUuidFromDetailLink(vmDetails.getVimServerHref()), di);
				}
			}
			vapp.setName(rec.getName())
			    .setStatus(rec.getStatus())
			    .setVdc(vdc)
			    .setVirtualCenter(vc != null ? vc : vdc.getVirtualCenter())
			    .setUpdated(currentDatetime);
			vapp.setCondition(Hierarchical.CONDITION.NORMAL);
			// Identity and added time are set only while the vApp is unsaved, so a refresh keeps
			// them.
			if (vapp.getId() == null) {
				vapp.setUuid(uuid)
				    .setDiscoveryItem(di)
				    .setAdded(currentDatetime);
			}
			vapp = gr.save(vapp);
			if (context.getVapps() != null) {
				// Keyed by the database id as a string; discoverVm later adds keys by machine
				// reference to the same map.
				context.getVapps().put(vapp.getId().toString(), vapp);
			}
			alerter.l7info("vcloud.services.discovery.found.vapp", vapp.getName());

			// Networks are stored before the machines.
			for (VAppDetails.NetworkDetails networkDetails : details.getNetworks()) {
				storeNetwork(vapp, vdc, networkDetails, context);
			}

			for (VAppDetails.VmDetails vmDetails : details.getVms()) {
				try {
					// One machine that fails is logged and the others go on; the vApp is still
					// returned.
					discoverVm(vapp, vdc, vmDetails, context, sessions);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			return vapp;
		} catch (Throwable t) {
			throw new VappServiceException(t);
		} finally {
			for (ServiceInstance si : sessions.values()) {
				si.close();
			}
		}
	}

	private void storeNetwork(Vapp vapp, VirtualDatacenter vdc, VAppDetails.NetworkDetails details, DiscoveryContext context) {
		// A vApp network is identified by its name within the vApp.
		VappNetwork network = gr.getSingleByAttribute(VappNetwork.class, null, "name", details.getName(), "usedInVapp", vapp);
		if (network == null) {
			network = new VappNetwork().setName(details.getName()).setUsedInVapp(vapp).setAdded(DatetimeUtils.getCurrentDatetime());
		}
		// The parent is null when the network has no parent link or the linked datacenter network
		// is not stored under this datacenter.
		VdcNetwork parent = details.getParentNetworkHref() == null ? null
				: gr.getSingleByAttribute(VdcNetwork.class, null, "uuid", VcloudUtils.getUuidFromDetailLink(details.getParentNetworkHref()), "usedInVdc", vdc);
		network.setParentNetwork(parent)
		       .setUpdated(DatetimeUtils.getCurrentDatetime());
		network.setCondition(Hierarchical.CONDITION.NORMAL);
		network = gr.save(network);
		if (context.getVappNetworks() != null) {
			context.getVappNetworks().put(network.getId().toString(), network);
		}
		alerter.l7info("vcloud.services.discovery.found.vapp.network", network.getName(), vapp.getName());
	}

	/**
	 * Discovers one machine on its vCenter; one session per vCenter serves all machines of the vApp.
	 */
	private void discoverVm(Vapp vapp, VirtualDatacenter vdc, VAppDetails.VmDetails details, DiscoveryContext context,
			Map<Long, ServiceInstance> sessions) throws Exception {
		// A machine without a managed object reference or vCenter link cannot be read from a
		// vCenter and is skipped with a warning.
		if (details.getMoRef() == null || details.getVimServerHref() == null) {
			alerter.l7warn("vcloud.services.discovery.vm.no.vim.ref", details.getName(), vapp.getName());
			return;
		}
		VirtualCenter vc = virtualCenterService.getByVcloudUuidAndDiscoveryItem(
				VcloudUtils.getUuidFromDetailLink(details.getVimServerHref()), context.getVcloudDiscoveryItem());
		if (vc == null) {
			alerter.l7warn("vcloud.services.discovery.vm.vc.not.found", details.getName(), vapp.getName());
			return;
		}
		// Reuses the session already opened for this vCenter in this store call.
		ServiceInstance si = sessions.get(vc.getId());
		if (si == null) {
			si = VcloudUtils.createServiceInstance(vc);
			sessions.put(vc.getId(), si);
		}
		// Keyed by the machine's reference so the machine discovery can find its vApp and, below,
		// its storage profile.
		context.getVapps().put(details.getMoRef(), vapp);
		// The profile is matched by name within the vApp's datacenter; with no name or no match
		// nothing is added.
		VdcStorageProfile profile = details.getStorageProfileName() == null ? null
				: storageProfileService.getByNameAndVdc(details.getStorageProfileName(), vdc);
		if (profile != null && context.getStorageProfiles() != null) {
			context.getStorageProfiles().put(details.getMoRef(), profile);
		}
		virtualMachineService.discover(new DiscoverVmRequest(VcloudUtils.createVm(details.getMoRef(), si), context));
	}

	/**
	 * Re-reads the vApp from vCloud and stores it again; a vApp vCloud no longer lists is marked not found.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public Vapp refresh(Vapp vapp) throws VappServiceException {
		VcloudService vCloudService = null;
		try {
			// Reattached so its discovery item and uuid can be read; a new vCloud connection is
			// opened and closed for this call.
			vapp = gr.reattach(vapp);
			VcloudDiscoveryItem di = vapp.getDiscoveryItem();
			vCloudService = VcloudUtils.createVcloudService(di);
			VAppRecord record = vCloudService.getVappByUuid(vapp.getUuid());
			// A vApp vCloud no longer returns is only marked NOT_FOUND with the current time, not
			// removed.
			if (record == null) {
				setCondition(vapp, Hierarchical.CONDITION.NOT_FOUND, null);
				return vapp;
			}
			DiscoveryContext context = new UpdateDiscoveryContext(di, vcloudDirectorService.getWithDiscoveryItem(di));
			// This call to store stays inside this object, so it runs in refresh's transaction and
			// not through a separate transactional call.
			return store(record, vCloudService.getVAppDetails(record), context);
		} catch (VappServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new VappServiceException(t);
		} finally {
			if (vCloudService != null) {
				try {
					vCloudService.close();
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		}
	}

	/**
	 * Destroys every machine of the vApp.
	 */
	public void destroyVapp(Vapp vapp) throws VappServiceException {
		try {
			// The first machine that fails stops the loop; the machines after it are not
			// destroyed.
			for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp)) {
				virtualMachineService.destroyVm(vm);
			}
		} catch (Throwable t) {
			throw new VappServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void setCondition(Vapp vapp, Hierarchical.CONDITION condition, DateTime updated) throws VappServiceException {
		try {
			vapp = gr.reattach(vapp);
			vapp.setCondition(condition);
			// A null time means now.
			vapp.setUpdated(updated == null ? DatetimeUtils.getCurrentDatetime() : updated);
			gr.save(vapp);
		} catch (Throwable t) {
			throw new VappServiceException(t);
		}
	}

	public List<Vapp> getWithDiscoveryItem(VcloudDiscoveryItem di) throws VappServiceException {
		try {
			return gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new VappServiceException(t);
		}
	}

	/**
	 * The vApp networks connected to the network of the virtual datacenter.
	 */
	public List<VappNetwork> getAllVappNetworkByVdcNetwork(VdcNetwork vdcNetwork) throws VappServiceException {
		try {
			return gr.getMultipleByAttribute(VappNetwork.class, null, "parentNetwork", vdcNetwork);
		} catch (Throwable t) {
			throw new VappServiceException(t);
		}
	}

	/**
	 * Removes the vApps with their networks.
	 */
	public void remove(Collection<Vapp> vapps) throws VappServiceException {
		for (Vapp vapp : vapps) {
			// Removals here are not flushed.
			remove(vapp, false);
		}
	}

	/**
	 * Removes the vApp with its networks; with now set, the removal is flushed at once.
	 */
	public void remove(Vapp vapp, boolean now) throws VappServiceException {
		try {
			// The networks are removed before the vApp they belong to.
			gr.remove(gr.getMultipleByAttribute(VappNetwork.class, null, "usedInVapp", vapp));
			if (now) {
				gr.removeAndFlush(vapp);
			} else {
				gr.remove(vapp);
			}
		} catch (Throwable t) {
			throw new VappServiceException(t);
		}
	}

	public void removeVappNetwork(VappNetwork network, boolean now) throws VappServiceException {
		try {
			// With now set the removal is flushed at once; otherwise it waits for the session to
			// flush.
			if (now) {
				gr.removeAndFlush(network);
			} else {
				gr.remove(network);
			}
		} catch (Throwable t) {
			throw new VappServiceException(t);
		}
	}
}
