/*
 * Marks the stored inventory of one discovery item as NOT_FOUND when a discovery run did not
 * report it, and returns the marked ids grouped by inventory type. run loads eight kinds of
 * objects for the item and passes each to checkAndMark. An object qualifies only if its updated
 * time is strictly before the run timestamp and its key is absent from the matching map in the
 * DiscoveryContext. Networks and storage profiles must also be unused. markNotFound sets the
 * condition, records the id in the map that run created for this call, and logs it. A failure
 * while checking one object is logged and skipped, while a failure while loading the lists aborts
 * the whole call.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vcloud.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vcloud.discovery.core.services.OrganizationService;
import com.company.product.hypervisors.vcloud.discovery.core.services.StorageProfileService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDatacenterService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualDiskService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualNicService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDirectorServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operation responsible for determining whether model objects should be marked as deleted or not. This is done by comparing the timestamp of the initial discovery call and the
 * timestamp of the top-level objects contained by the respective {@link DiscoveryContext}.
 */
@Component("VcloudMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

	@Autowired
	private GenericResolver gr;

	/**
	 * Receives both the per-object errors from checkAndMark and the info lines written by
	 * markNotFound.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private VirtualCenterService virtualCenterService;

	@Autowired
	private OrganizationService organizationService;

	@Autowired
	private VirtualDatacenterService virtualDatacenterService;

	@Autowired
	private VappService vappService;

	@Autowired
	private VirtualMachineService virtualMachineService;

	@Autowired
	private StorageProfileService storageProfileService;
	
	@Autowired
	private NetworkService networkService;

	@Autowired
	private VirtualNicService virtualNicService;

	@Autowired
	private VirtualDiskService virtualDiskService;

	/**
	 * timestamp is compared with each object's updated time. The result maps each inventory type
	 * to the ids marked NOT_FOUND, and is empty when nothing qualifies.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Transactional(readOnly = false)
	public Map<HasTypeId, Set<Long>> run(DiscoveryContext context, VcloudDiscoveryItem di, DateTime timestamp) throws VcloudDirectorServiceException {

		try {

			// The reattached instance is the one handed to every service lookup below.
			di = gr.reattach(di);

			List<VirtualCenter> virtualCenters = virtualCenterService.getWithDiscoveryItem(di);
			List<Organization> organizations = organizationService.getWithDiscoveryItem(di);
			List<VirtualDatacenter> virtualDatacenters = virtualDatacenterService.getWithDiscoveryItem(di);
			List<Vapp> vApps = vappService.getWithDiscoveryItem(di);
			List<VirtualMachine> virtualMachines = virtualMachineService.getByDiscoveryItem(di);
			List<VdcStorageProfile> storageProfiles = storageProfileService.getByDiscoveryItem(di);
			List<VdcNetwork> vdcNetworks = networkService.getVdcNetworksByDiscoveryItem(di);
			List<VappNetwork> vappNetworks = networkService.getVappNetworksByDiscoveryItem(di);

			// Keyed by the type from TypeInfo. Each value is a set, so an id recorded twice
			// appears only once.
			Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>();

			// Marking only sets a condition and records ids, and nothing is deleted here. A vApp
			// network marked earlier in this loop therefore still counts as a user of its vDC
			// network when the vDC networks are checked later.
			for (VirtualCenter virtualCenter : virtualCenters) {
				checkAndMark(di, context, virtualCenter, timestamp, plannedForRemoval);
			}

			for (Organization organization : organizations) {
				checkAndMark(di, context, organization, timestamp, plannedForRemoval);
			}

			for (VirtualDatacenter virtualDatacenter : virtualDatacenters) {
				checkAndMark(di, context, virtualDatacenter, timestamp, plannedForRemoval);
			}

			for (Vapp vApp : vApps) {
				checkAndMark(di, context, vApp, timestamp, plannedForRemoval);
			}

			for (VirtualMachine virtualMachine : virtualMachines) {
				checkAndMark(di, context, virtualMachine, timestamp, plannedForRemoval);
			}

			for (VappNetwork network : vappNetworks) {
				checkAndMark(di, context, network, timestamp, plannedForRemoval);
			}

			for (VdcNetwork network : vdcNetworks) {
				checkAndMark(di, context, network, timestamp, plannedForRemoval);
			}

			for (VdcStorageProfile profile : storageProfiles) {
				checkAndMark(di, context, profile, timestamp, plannedForRemoval);
			}

			return plannedForRemoval;

		} catch (Throwable t) {
			// Any failure while loading the lists ends the call with no map returned. Failures for
			// single objects are handled inside checkAndMark instead.
			throw new VcloudDirectorServiceException(t);
		}

	}

	/*
	 * ##### HELPERS #####
	 */

	// @formatter:off

	@SuppressWarnings("unchecked")
	private <T extends Identifiable & Hierarchical> void checkAndMark(VcloudDiscoveryItem di, DiscoveryContext context, T item, DateTime timestamp, Map<HasTypeId, Set<Long>> plannedForRemoval){

		// Example: with a run timestamp of 10:00, an object updated at 09:55 whose key is missing
		// from the context is marked. One updated at exactly 10:00 is kept, because compareTo
		// returns 0 and the test needs a result above 0.
		try {

			// Determine using top level model items and timestamps
			if (item instanceof VirtualCenter) {
				VirtualCenter virtualCenter = (VirtualCenter) item;
				// vCenters are looked up by vCloud UUID. Organizations, datacenters, vApps, networks
				// and storage profiles are looked up by their id as a string.
				if (timestamp.compareTo(virtualCenter.getUpdated()) > 0 && null == context.getVirtualCenters().get(virtualCenter.getVcloudUuid())) {
					markNotFound(item, plannedForRemoval);
				}
			} else if(item instanceof Organization) {
				Organization organization = (Organization) item;
				if (timestamp.compareTo(organization.getUpdated()) > 0 && null == context.getOrganizations().get(organization.getId().toString())){
					markNotFound(item, plannedForRemoval);
				}
			} else if(item instanceof VirtualDatacenter) {
				VirtualDatacenter virtualDatacenter = (VirtualDatacenter) item;
				if (timestamp.compareTo(virtualDatacenter.getUpdated()) > 0 && null == context.getVirtualDatacenters().get(virtualDatacenter.getId().toString())) {
					markNotFound(item, plannedForRemoval);
				}
			} else if(item instanceof Vapp) {
				Vapp vApp = (Vapp) item;
				if (timestamp.compareTo(vApp.getUpdated()) > 0 && null == context.getVapps().get(vApp.getId().toString())) {
					markNotFound(item, plannedForRemoval);
				}
			} else if(item instanceof VirtualMachine) {
				VirtualMachine virtualMachine = (VirtualMachine) item;
				if (timestamp.compareTo(virtualMachine.getUpdated()) > 0 && null == context.getVapps().get(virtualMachine.getMorId())) {
					markNotFound(item, plannedForRemoval);
				}
			} else if(item instanceof VappNetwork) {
				VappNetwork vappNetwork = (VappNetwork) item;
				if(timestamp.compareTo(vappNetwork.getUpdated()) > 0 && null == context.getVappNetworks().get(vappNetwork.getId().toString())) {
					// A stale vApp network is marked only when no virtual NIC refers to it. A null
					// list counts the same as an empty one.
					List<VirtualNic> virtualNics = virtualNicService.getAllVirtualNicByVappNetwork(vappNetwork);
					if (virtualNics == null || virtualNics.size() == 0) {
						markNotFound(item, plannedForRemoval);
					}
				}
			} else if(item instanceof VdcNetwork) {
				VdcNetwork vdcNetwork = (VdcNetwork) item;
				if(timestamp.compareTo(vdcNetwork.getUpdated()) > 0 && null == context.getVdcNetworks().get(vdcNetwork.getId().toString())) {
					// A stale vDC network is kept while any vApp network still refers to it.
					List<VappNetwork> vappNetworks = vappService.getAllVappNetworkByVdcNetwork(vdcNetwork);
					if(vappNetworks == null || vappNetworks.size() == 0) {
						markNotFound(item, plannedForRemoval);
					}
				}
			} else if (item instanceof VdcStorageProfile) {
				VdcStorageProfile vdcStorageProfile = (VdcStorageProfile) item;
				if(timestamp.compareTo(vdcStorageProfile.getUpdated()) > 0 && null == context.getStorageProfiles().get(vdcStorageProfile.getId().toString())) {
					// A stale storage profile is marked only when neither a virtual machine nor a
					// virtual disk uses it. For example, one remaining disk with no VMs is enough
					// to keep it.
					List<VirtualMachine> vms = virtualMachineService.getAllByVdcStorageProfile(vdcStorageProfile);
					List<VirtualDisk> disks = virtualDiskService.getAllByVdcStorageProfile(vdcStorageProfile);
					if((vms == null || vms.size() == 0) && (disks == null || disks.size() == 0)) {
						markNotFound(item, plannedForRemoval);
					}
				}
			}

		} catch (Throwable t){
			// The failing object is neither marked nor added to the map, and the loop in run
			// continues with the next object.
			alerter.error(t);
		}

	}
	
	/**
	 * Example: marking VMs with ids 5 and 7 leaves one map entry for the VM type holding {5, 7}.
	 */
	private <T extends Identifiable & Hierarchical> void markNotFound(T item, Map<HasTypeId, Set<Long>> plannedForRemoval) {
		((Hierarchical) item).setCondition(Hierarchical.CONDITION.NOT_FOUND);
		TypeInfo type = InventoryTypeService.getTypeInfo(CommonUtils.resolveClass(item));
		Set<Long> items = plannedForRemoval.get(type.getType());
		if(items == null) {
			// The set for a type is created when the first id of that type is recorded.
			plannedForRemoval.put(type.getType(), items = new HashSet<>());
		}
		items.add(item.getId());
		alerter.l7info(Options.prefixedBy(item), "vcloud.services.discovery.ict.physical.check3");
	}

	/**
	 * Only writes two info lines built from the managed object reference value and the entity
	 * name. A null reference is logged as the text "null", and nothing is thrown.
	 */
	private void exceptionIfNotExists(Identifiable item, ManagedEntity me) {
		alerter.l7info(Options.prefixedBy(item), "vcloud.services.discovery.ict.physical.check1", String.valueOf(me.getMOR() == null ? null : me.getMOR().getValue()));
		String name = me.getName();
		alerter.l7info(Options.prefixedBy(item), "vcloud.services.discovery.ict.physical.check2", String.valueOf(me.getMOR() == null ? null : me.getMOR().getValue()), String.valueOf(name));
	}

	// @formatter:on

}
