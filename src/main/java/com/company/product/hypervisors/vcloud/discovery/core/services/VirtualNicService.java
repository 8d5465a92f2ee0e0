/*
 * Reconciles a VM's stored virtual NICs with the Ethernet cards reported by a discovery pass,
 * matching them by MAC address, and offers removal and lookup of NIC records. update indexes the
 * VM's current NICs by MAC and hands each reported card to discoverNic, which refreshes the
 * matching NIC or creates and attaches a new one, stamping it with one timestamp shared across the
 * pass. NICs left with an older stamp are then dropped from the VM's list. The returned flag tells
 * the caller whether the NIC set changed and must be saved. Removal and lookup go through the
 * injected GenericResolver.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualNicServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardLegacyNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("VcloudVirtualNicService")
public class VirtualNicService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter                    alerter;

	/**
	 * Resolver used by remove and getAllVirtualNicByVappNetwork.
	 */
	@Autowired
	private GenericResolver                gr;
	@Autowired
	private VcloudDirectorService          vcloudDirectorService;
	@Autowired
	private VirtualMachineService          virtualMachineService;

	/**
	 * @return true if there are discovered nics which have to be saved, false otherwise.
	 * @throws VirtualNicServiceException
	 */
	public boolean update(
			final VirtualCenter vc,
			final VirtualMachine vm,
			final List<VirtualEthernetCard> nics,
			final Map<Integer, VirtualController> controllers)
					throws VirtualNicServiceException {
		try {
			// Read once, so every NIC touched in this pass gets the identical value. The removal
			// loop below tells fresh NICs from stale ones by equals on this exact value.
			final DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			boolean hasStructuralChanges = false;

			// Indexing by MAC lets each reported card find its stored NIC in one lookup. If two
			// stored NICs share a MAC, the later one wins: only it gets refreshed, and the other
			// is removed below.
			final Map<String, VirtualNic> existingNics = new HashMap<>(3);
			for (final VirtualNic nic : vm.getVirtualNics()) {
				existingNics.put(nic.getMac(), nic);
			}
			// Example: the stored MACs are A and B, and the reported MACs are A and C. A is
			// refreshed, and C is created and attached, which is a change. B keeps its old stamp,
			// so the loop below removes it, which is also a change, and the result is true.
			for (final VirtualEthernetCard nic : nics) {
				// This only raises the flag, so a later unchanged card cannot clear a change found
				// earlier.
				if (discoverNic(existingNics, vm, vc, nic, controllers, currentDatetime)) {
					hasStructuralChanges = true;
				}
			}

			// now post-process the nics in model that have "updated" set to something before currentDateTime. These ones have not been updated in this discovery run so they were deleted:
			final Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator();
			// Walking with the iterator lets stale entries be dropped from the VM's own list
			// through iterator.remove during the walk.
			while (iterator.hasNext()) {
				final VirtualNic nic = iterator.next();
				// NICs created in this pass carry the same timestamp, so they survive this check.
				if (!nic.getUpdated().equals(currentDatetime)) {
					alerter.l7info("vcloud.services.discovery.removing.nic", new Object[]{nic.getName(), RenderingUtils.obfuscate(nic.getMac())});
					iterator.remove();
					hasStructuralChanges = true;
				}
			}
			return hasStructuralChanges;
		} catch (Throwable t) {
			// Any Throwable from either loop or from discoverNic is wrapped, so callers only ever
			// see VirtualNicServiceException.
			throw new VirtualNicServiceException(t);
		}
	}

	/**
	 * @return true if topology of nics has changed, false otherwise.
	 * @throws VirtualNicServiceException
	 */
	private boolean discoverNic(final Map<String, VirtualNic> existingNics,
			final VirtualMachine vm,
			final VirtualCenter vc,
			final VirtualDevice device,
			final Map<Integer, VirtualController> controllers,
			final DateTime timestamp)
					throws VirtualNicServiceException {
		boolean hasStructuralChanges = false;
		// update passes only elements of a List<VirtualEthernetCard>, so this cast holds when
		// called from there.
		final VirtualEthernetCard nic = (VirtualEthernetCard) device;

		final String macAddress = nic.getMacAddress();
		// A card with no MAC cannot be keyed. It is warned about and skipped, and the method
		// returns false. A stored NIC with an empty MAC is therefore never refreshed, and update
		// removes it.
		if (macAddress == null || macAddress.isEmpty()) {
			alerter.l7warn("vcloud.services.discovery.vm.nic.skipped", new Object[]{device.getDeviceInfo().getLabel()});
		} else {
			final String netMor = getNetworkMor(nic);
			// Takes the stored NIC for this MAC, or a new instance when none exists. The id check
			// below tells which case applies.
			final VirtualNic vnic = ObjectUtils.firstNonNull(
					existingNics.get(macAddress),
					new VirtualNic());

			final VappNetwork network = null; // TODO: Retrieve this somehow. MO ref does not have internal ID, we have to get it from somewhere
			// The name is the device label with VMware URL escapes undone. The timestamp marks
			// this NIC as seen, for update's removal pass.
			vnic
			.setName(StringUtils.unescapeVmwareUrlChars(device.getDeviceInfo().getLabel()))
			.setMac(macAddress)
			.setNetwork(network)
			.setUpdated(timestamp)
			;

			// A null id marks a NIC that is not yet persisted: it is linked to the VM and appended
			// to its list, which counts as a structural change. A stored NIC reports no change
			// even if its name was rewritten.
			if (vnic.getId() == null) {
				vnic.setInstalledInVm(vm);
				vm.getVirtualNics().add(vnic);
				hasStructuralChanges = true;
			} else {
				// The controller name is resolved only for the log message, from the device's
				// controller key and the controllers map given to update.
				final String controllerName = VcloudUtils.detectControllerName(device.getControllerKey(), controllers);

				alerter.l7info("vcloud.services.discovery.found.nic", new Object[]{
						vnic.getName(),
						RenderingUtils.obfuscate(macAddress),
						controllerName
				});
			}
		}
		return hasStructuralChanges;
	}

	/**
	 * Picks an identifier by backing type. A standard network backing gives its reference's value,
	 * a distributed-port backing gives the port's portgroup key, and a legacy backing gives null.
	 * Any other type, or a null backing, gives null with a warning.
	 */
	private String getNetworkMor(final VirtualEthernetCard vnic) {
		String netMor = null;
		final VirtualDeviceBackingInfo backingInfo = vnic.getBacking();
		if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
			final ManagedObjectReference targetNet = ((VirtualEthernetCardNetworkBackingInfo) backingInfo).getNetwork();
			// A standard backing without a network reference yields null instead of failing.
			netMor = targetNet != null ? targetNet.getValue() : null;
		} else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
			final VirtualEthernetCardDistributedVirtualPortBackingInfo biVirtualPort = (VirtualEthernetCardDistributedVirtualPortBackingInfo) backingInfo;
			netMor = biVirtualPort.getPort().getPortgroupKey();
		} else if (backingInfo instanceof VirtualEthernetCardLegacyNetworkBackingInfo) {
			final VirtualEthernetCardLegacyNetworkBackingInfo bi = (VirtualEthernetCardLegacyNetworkBackingInfo) backingInfo;
			netMor = null;
		} else {
			alerter.l7warn("vcloud.services.discovery.vm.nic.unknown", new Object[]{backingInfo != null ? backingInfo.getClass() : "null", vnic.getMacAddress()});
		}
		return netMor;
	}

	/**
	 * now chooses gr.removeAndFlush over gr.remove. Both receive the NIC as a one-element
	 * Identifiable array, and any failure is rethrown as VirtualNicServiceException.
	 */
	public void remove(final VirtualNic virtualNic, final boolean now)
			throws VirtualNicServiceException {
		try {
			if (now) {
				gr.removeAndFlush(new Identifiable[]{virtualNic});
			} else {
				gr.remove(new Identifiable[]{virtualNic});
			}
		} catch (Throwable t) {
			throw new VirtualNicServiceException(t);
		}
	}

	/**
	 * Asks the resolver for every VirtualNic whose network attribute equals vappNetwork, passing
	 * the attribute name and value together as one array.
	 */
	public List<VirtualNic> getAllVirtualNicByVappNetwork(final VappNetwork vappNetwork)
			throws VirtualNicServiceException {
		try {
			return gr.getMultipleByAttribute(VirtualNic.class, null, new Object[]{"network", vappNetwork});
		} catch (Throwable t) {
			throw new VirtualNicServiceException(t);
		}
	}

}
