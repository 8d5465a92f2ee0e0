/*
 * Stores the virtual machines of a vCloud discovery item from the VMware objects that their
 * vCenters return, and runs operations on them through the vCloud plugin. discover builds or
 * updates one machine, resolving its vApp, datacenter and vCenter from the context and the stored
 * rows, and hands its disks and network cards to their services before it saves. Power changes and
 * destruction are sent to the ESX management service of a newly made plugin instance, and
 * snapshots go through the snapshot service; both reach the machine through host information built
 * from its stored vCenter. A snapshot can be reported as a volatile object when it is taken and
 * again when it is removed, and the two reports have to carry the same identifiers. The remaining
 * methods look up, mark and remove stored rows.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.call.DiscoverVmRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.RevertFromSnapshotRequest;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;

import java.net.InetAddress;
import java.util.ArrayList;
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
 * The virtual machines of the vApps: stored as their vCenters describe them, and powered, destroyed and snapshotted
 * through the plugin.
 */
@Service("VcloudVirtualMachineService")
public class VirtualMachineService {

	/**
	 * Sent as the integration object type in both volatile object reports, so the created and the
	 * removed report match.
	 */
	private static final String GENERIC_VOLATILE_OBJECT_TYPE = "GENERIC";

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Only passed to the plugin's log service, together with the discovery alerter.
	 */
	@Autowired
	@Qualifier("AlerterDump")
	private Alerter alerterDump;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private VirtualDiskService virtualDiskService;

	@Autowired
	private VirtualNicService virtualNicService;

	@Autowired
	private SnapshotService snapshotService;

	@Autowired
	private PluginService pluginService;

	@Autowired
	private VolatileObjectService volatileObjectService;

	// *****************************************************************************************************************
	// discovery
	// *****************************************************************************************************************

	/**
	 * Stores the machine as its vCenter describes it, with its disks and network cards. Its vApp, and its storage
	 * profile when the context holds one, are taken from the context under the machine's managed object id; the
	 * machine is stamped with the context time, so a discovery that saw it keeps it.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VirtualMachine discover(DiscoverVmRequest request) throws VirtualMachineServiceException {
		try {
			DiscoveryContext context = request.getContext();
			com.vmware.vim25.mo.VirtualMachine vmwareVm = request.getTarget();
			// The managed object id is the key of this machine, both among stored rows and in the
			// context's vApp and storage profile maps.
			String morId = vmwareVm.getMOR().getValue();
			VcloudDiscoveryItem di = context.getVcloudDiscoveryItem();
			VirtualMachineConfigInfo config = vmwareVm.getConfig();
			if (config == null) {
				// A machine without configuration is rejected before anything is read or changed.
				throw new VirtualMachineServiceException(Lang.get("vcloud.services.discovery.vm.no.config", morId));
			}
			Collection<VirtualMachine> stored = getByDiscoveryItem(di, morId);
			// When several rows share the id under this discovery item, the first one the lookup
			// returns is updated.
			VirtualMachine vm = stored.isEmpty() ? new VirtualMachine() : stored.iterator().next();

			Vapp vapp = context.getVapps() == null ? null : context.getVapps().get(morId);
			if (vapp != null) {
				// The vApp from the context is reattached before it is set on the machine.
				vapp = gr.reattach(vapp);
				vm.setVapp(vapp);
			}
			// Read back from the machine, so a machine whose id the context does not list keeps
			// the vApp it already had.
			vapp = vm.getVapp();
			VirtualDatacenter vdc = vapp == null ? vm.getVdc() : vapp.getVdc();
			// The vCenter is taken from the vApp first, then from the machine as stored, and last
			// from the datacenter; with none of these the machine cannot be stored.
			VirtualCenter vc = vapp != null && vapp.getVirtualCenter() != null ? vapp.getVirtualCenter() : vm.getVirtualCenter();
			if (vc == null && vdc != null) {
				vc = vdc.getVirtualCenter();
			}
			if (vc == null) {
				throw new VirtualMachineServiceException(Lang.get("vcloud.services.discovery.vm.no.vc", morId));
			}
			VdcStorageProfile profile = context.getStorageProfiles() == null ? null : context.getStorageProfiles().get(morId);
			// A profile is only set when the context names one, so an earlier profile stays
			// otherwise.
			if (profile != null) {
				vm.setStorageProfile(gr.reattach(profile));
			}

			VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
			// The host is matched by its managed object id within the resolved vCenter; without
			// runtime data the host becomes null.
			Host host = runtime == null || runtime.getHost() == null ? null
					: gr.getSingleByAttribute(Host.class, null, "morId", runtime.getHost().getValue(), "virtualCenter", vc);
			vm.setName(StringUtils.unescapeVmwareUrlChars(vmwareVm.getName()))
			  .setUuid(config.getUuid())
			  .setInstanceUuid(config.getInstanceUuid())
			  .setGuestId(config.getGuestId())
			  .setOsType(VmwareUtils.isWindowsPlatform(config.getGuestId()) ? VirtualMachine.OS_TYPE.WINDOWS
					  : config.getGuestId() == null ? VirtualMachine.OS_TYPE.UNKNOWN : VirtualMachine.OS_TYPE.LINUX)
			  .setHwVersion(VcloudUtils.extractHwVersion(config.getVersion()))
			  .setCbtEnabled(config.getChangeTrackingEnabled())
			  .setPowerState(VmwareUtils.convertPowerState(runtime == null ? null : runtime.getPowerState()))
			  .setHost(host)
			  .setVdc(vdc)
			  .setVirtualCenter(vc)
			  .setIpAddresses(collectIpAddresses(vmwareVm.getGuest()))
			  .setUpdated(context.getTimestamp());
			vm.setCondition(Hierarchical.CONDITION.NORMAL);
			if (config.getHardware() != null) {
				// The cast to long comes before the multiplication: 4096 MB gives 4096 × 1024 ×
				// 1024 = 4294967296 bytes, which does not fit in an int.
				vm.setCoreCount(config.getHardware().getNumCPU())
				  .setMemorySize((long) config.getHardware().getMemoryMB() * 1024 * 1024);
			}
			// Only a new machine gets its id, discovery item, added time, empty disk, nic and
			// savepoint lists, and the NORMAL replication state; an update keeps them.
			if (vm.getId() == null) {
				vm.setMorId(morId)
				  .setDiscoveryItem(di)
				  .setAdded(DatetimeUtils.getCurrentDatetime())
				  .setVirtualDisks(new ArrayList<>())
				  .setVirtualNics(new ArrayList<>())
				  .setSavepoints(new ArrayList<>());
				vm.setReplicationState(VirtualMachine.REPLICATION_STATE.NORMAL);
			}
			// The datacenter takes the resource pool of the first machine that has one while it
			// has none, and keeps it after that.
			if (vdc != null && vdc.getResourcePoolMorId() == null && vmwareVm.getResourcePool() != null) {
				vdc.setResourcePoolMorId(vmwareVm.getResourcePool().getMOR().getValue());
				gr.save(vdc);
			}
			// Devices are updated before the save, so the disk totals set there are saved with the
			// machine.
			updateDevices(vc, vm, vmwareVm, config);
			vm = gr.save(vm);
			alerter.l7info("vcloud.services.discovery.found.vm", vm.getName(), vm.getMorId());
			return vm;
		} catch (VirtualMachineServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	/**
	 * Hands the disks and network cards to their services; the size of the machine is the sum of its disks.
	 */
	private void updateDevices(VirtualCenter vc, VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine vmwareVm, VirtualMachineConfigInfo config)
			throws Exception {
		// No hardware or no device list is treated as a machine without devices.
		VirtualDevice[] devices = config.getHardware() == null || config.getHardware().getDevice() == null ? new VirtualDevice[0]
				: config.getHardware().getDevice();
		Map<Integer, VirtualController> controllers = new HashMap<>();
		List<com.vmware.vim25.VirtualDisk> disks = new ArrayList<>();
		List<VirtualEthernetCard> nics = new ArrayList<>();
		for (VirtualDevice device : devices) {
			if (device instanceof VirtualController) {
				// Controllers are kept by their device key, so the disk and nic services can find
				// the controller each device is attached to.
				controllers.put(device.getKey(), (VirtualController) device);
			} else if (device instanceof com.vmware.vim25.VirtualDisk) {
				disks.add((com.vmware.vim25.VirtualDisk) device);
			} else if (device instanceof VirtualEthernetCard) {
				nics.add((VirtualEthernetCard) device);
			}
		}
		virtualDiskService.update(vc, vm, vmwareVm.getLayoutEx(), disks, controllers);
		virtualNicService.update(vc, vm, nics, controllers);
		long capacity = 0;
		long allocated = 0;
		// Read after the disk service has updated the machine; a size that is missing counts as
		// zero, so disks of 10485760 KB and of null KB give 10485760 KB.
		for (VirtualDisk disk : vm.getVirtualDisks()) {
			capacity += disk.getCapacityInKb() == null ? 0 : disk.getCapacityInKb();
			allocated += disk.getAllocatedInKb() == null ? 0 : disk.getAllocatedInKb();
		}
		vm.setCapacityKb(capacity).setAllocatedKb(allocated);
	}

	private static List<String> collectIpAddresses(GuestInfo guest) {
		List<String> result = new ArrayList<>();
		// Collects every address reported on every guest nic, in nic order.
		if (guest != null && guest.getNet() != null) {
			for (GuestNicInfo nic : guest.getNet()) {
				if (nic.getIpAddress() != null) {
					result.addAll(List.of(nic.getIpAddress()));
				}
			}
		}
		// The guest's primary address is used only when no nic reported any; with no guest info at
		// all the list is empty.
		if (result.isEmpty() && guest != null && guest.getIpAddress() != null) {
			result.add(guest.getIpAddress());
		}
		return result;
	}

	// *****************************************************************************************************************
	// operations through the plugin
	// *****************************************************************************************************************

	public void powerOnVm(VirtualMachine vm, boolean initiateOnly) throws VirtualMachineServiceException {
		try {
			// The plugin is asked to power the machine on at the host of its vCenter, identified
			// by its managed object id.
			PowerOnVmResponse response = getEsxManagementService().powerOnVm(new PowerOnVmRequest().setHost(hostInfo(vm)).setMorId(vm.getMorId()));
			if (!response.isSuccess()) {
				// A failed response becomes an exception that carries the machine name and the
				// message of the response's exception, which can be null.
				throw new VirtualMachineServiceException(Lang.get("vcloud.services.vm.power.on.failed", vm.getName(), message(response.getException())));
			}
			// The stored state changes only after the plugin reports success.
			setPowerState(vm, VmSummaryProvider.POWER_STATE.ON);
		} catch (VirtualMachineServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public void powerOffVm(VirtualMachine vm, boolean initiateOnly) throws VirtualMachineServiceException {
		try {
			PowerOffVmResponse response = getEsxManagementService().powerOffVm(new PowerOffVmRequest().setHost(hostInfo(vm)).setMorId(vm.getMorId()));
			if (!response.isSuccess()) {
				throw new VirtualMachineServiceException(Lang.get("vcloud.services.vm.power.off.failed", vm.getName(), message(response.getException())));
			}
			// As with power on, the stored state changes only after a successful response.
			setPowerState(vm, VmSummaryProvider.POWER_STATE.OFF);
		} catch (VirtualMachineServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	private void setPowerState(VirtualMachine vm, VmSummaryProvider.POWER_STATE powerState) throws Exception {
		gr.write(() -> {
			// The machine passed in can be detached, so it is reattached inside the write block
			// before the state and update time are set and saved.
			VirtualMachine attached = gr.reattach(vm);
			attached.setPowerState(powerState).setUpdated(DatetimeUtils.getCurrentDatetime());
			gr.save(attached);
		});
	}

	/**
	 * Powers the machine off when it runs and deletes it with its files.
	 */
	public void destroyVm(VirtualMachine vm) throws VirtualMachineServiceException {
		try {
			DestroyVmResponse response = getEsxManagementService().destroyVm(new DestroyVmRequest().setHost(hostInfo(vm)).setMorId(vm.getMorId()));
			if (!response.isSuccess()) {
				throw new VirtualMachineServiceException(Lang.get("vcloud.services.vm.destroy.failed", vm.getName(), message(response.getException())));
			}
			// Only the message is logged; the stored row is neither removed nor marked here.
			alerter.l7info("vcloud.services.vm.destroyed", vm.getName());
		} catch (VirtualMachineServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	/**
	 * Takes a snapshot named by snapshotId; false when it could not be taken.
	 */
	public boolean createSnapshot(VirtualMachine vm, String snapshotId, String description) throws VirtualMachineServiceException {
		try {
			// The snapshot name is the given snapshot id; the result of the snapshot service is
			// passed on as it is.
			return snapshotService.create(new CreateSnapshotRequest()
					.setHostInfo(hostInfo(vm))
					.setVmMorId(vm.getMorId())
					.setSnapshotName(snapshotId)
					.setSnapshotDescription(description));
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public void removeSnapshot(VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
		try {
			snapshotService.destroy(hostInfo(vm), vm.getMorId(), snapshotId);
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public void revertVmToSnapshot(VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
		try {
			snapshotService.revert(new RevertFromSnapshotRequest()
					.setHostInfo(hostInfo(vm))
					.setVmMorId(vm.getMorId())
					.setSnapshotName(snapshotId));
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	/**
	 * Records the snapshot, so that it is removed if the job that took it cannot.
	 */
	public void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
		try {
			// The snapshot id is both identifier and name, and the parent is the machine's
			// database id as text, so the machine must already be stored; a null id gives the text
			// "null".
			volatileObjectService.create(new ReportObjectCreatedRequest()
					.setHvType(VcloudConstants.HV_TYPE)
					.setIntegrationObjectType(GENERIC_VOLATILE_OBJECT_TYPE)
					.setObjectType(VcloudConstants.TYPE.VCLOUD_SNAPSHOT)
					.setObjectIdentifier(snapshotId)
					.setObjectName(snapshotId)
					.setParentType(VcloudConstants.TYPE.VCLOUD_VM)
					.setParentIdentifier(String.valueOf(vm.getId())));
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) throws VirtualMachineServiceException {
		try {
			// Type, identifier and parent are built the same way as in the created report, so the
			// removal is matched with it.
			volatileObjectService.reportRemoval(new ReportObjectRemovedRequest()
					.setHvType(VcloudConstants.HV_TYPE)
					.setIntegrationObjectType(GENERIC_VOLATILE_OBJECT_TYPE)
					.setObjectType(VcloudConstants.TYPE.VCLOUD_SNAPSHOT)
					.setObjectIdentifier(snapshotId)
					.setParentType(VcloudConstants.TYPE.VCLOUD_VM)
					.setParentIdentifier(String.valueOf(vm.getId())));
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	private VcloudHypervisorHostInfo hostInfo(VirtualMachine vm) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T execute() {
				// The machine is reattached inside a read block, and the host information is built
				// from its vCenter.
				return (T) VcloudUtils.createHostInfo(gr.reattach(vm).getVirtualCenter());
			}
		});
	}

	private EsxManagementService getEsxManagementService() throws Exception {
		// A new plugin instance is made for each operation, logging through both alerters.
		VcloudPlugin plugin = pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VCLOUD, new PluginLogServiceImpl(alerter, alerterDump));
		return plugin.getEsxManagementService();
	}

	private static String message(Throwable t) {
		return t == null ? null : t.getMessage();
	}

	// *****************************************************************************************************************
	// stored machines
	// *****************************************************************************************************************

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void setCondition(VirtualMachine vm, Hierarchical.CONDITION condition, DateTime updated) throws VirtualMachineServiceException {
		try {
			vm = gr.reattach(vm);
			vm.setCondition(condition);
			// With no time given, the current time is used.
			vm.setUpdated(updated == null ? DatetimeUtils.getCurrentDatetime() : updated);
			gr.save(vm);
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public List<VirtualMachine> getByDiscoveryItem(VcloudDiscoveryItem di) throws VirtualMachineServiceException {
		try {
			return gr.getMultipleByAttribute(VirtualMachine.class, null, "discoveryItem", di);
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public Collection<VirtualMachine> getByDiscoveryItem(VcloudDiscoveryItem di, String morId) throws VirtualMachineServiceException {
		try {
			return gr.getMultipleByAttribute(VirtualMachine.class, null, "discoveryItem", di, "morId", morId);
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public List<VirtualMachine> getByInstanceUuid(String instanceUuid) throws VirtualMachineServiceException {
		try {
			return gr.getMultipleByAttribute(VirtualMachine.class, null, "instanceUuid", instanceUuid);
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public List<VirtualMachine> getAllByVdcStorageProfile(VdcStorageProfile profile) throws VirtualMachineServiceException {
		try {
			return gr.getMultipleByAttribute(VirtualMachine.class, null, "storageProfile", profile);
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public List<VirtualMachine> getByVcloudDirector(VcloudDirector vcloudDirector) throws VirtualMachineServiceException {
		// Gives every machine of the director's discovery item.
		return getByDiscoveryItem(vcloudDirector.getDiscoveryItem());
	}

	/**
	 * The machine of the VMware inventory with the BIOS uuid, such as the machine a transporter runs in; when several
	 * share it, the one that has one of the addresses.
	 */
	public com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine getVmwareVmByBiosUuid(String biosUuid, List<InetAddress> addresses)
			throws VirtualMachineServiceException {
		try {
			List<com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine> candidates =
					gr.getMultipleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine.class, null, "uuid", biosUuid);
			// Addresses are only compared when the uuid is shared by more than one machine.
			if (candidates.size() > 1 && addresses != null) {
				for (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vm : candidates) {
					for (InetAddress address : addresses) {
						// The first candidate, in lookup order, whose stored addresses include one
						// of the given addresses in text form wins.
						if (vm.getIpAddresses() != null && vm.getIpAddresses().contains(address.getHostAddress())) {
							return vm;
						}
					}
				}
			}
			// Otherwise the first candidate, or null when none has this uuid; with two candidates
			// and no address match, the first is returned.
			return candidates.isEmpty() ? null : candidates.get(0);
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	/**
	 * With now set, the removal is flushed at once.
	 */
	public void remove(VirtualMachine vm, boolean now) throws VirtualMachineServiceException {
		try {
			if (now) {
				gr.removeAndFlush(vm);
			} else {
				gr.remove(vm);
			}
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}

	public void removeAllByVapp(Vapp vapp) throws VirtualMachineServiceException {
		try {
			// Every machine whose vApp is the given one is removed, and none is flushed at once.
			gr.remove(gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp));
		} catch (Throwable t) {
			throw new VirtualMachineServiceException(t);
		}
	}
}
