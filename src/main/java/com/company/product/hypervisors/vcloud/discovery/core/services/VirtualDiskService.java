/*
 * Reconciles a virtual machine's stored disk records with the vSphere disk devices found during
 * discovery, then sizes them and rates whether the VM's disks as a whole are supported. update
 * indexes the existing records by device key and hands each device to discoverDisk. discoverDisk
 * classifies the device by its backing, resolves its datastore, and creates or refreshes a record
 * stamped with one timestamp shared by the whole pass. update then drops records that did not get
 * that timestamp, fills allocated sizes from the file layout (or from capacity when there is
 * none), and folds the per-disk states into a response pair. remove and getAllByVdcStorageProfile
 * are thin persistence wrappers over the resolver.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.SUPPORTED_STATE;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.UpdateVmDisksResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED;
import com.company.product.hypervisors.vcloud.discovery.core.services.call.UpdateVmDisksResponse.VM_DISKS_WARNING;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualDiskServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.string.ToStringOneLevelStyle;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineFileLayoutEx;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutExDiskUnit;
import com.vmware.vim25.VirtualMachineFileLayoutExFileInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("VcloudVirtualDiskService")
public class VirtualDiskService {

	/**
	 * Receives every discovery log message this service emits; the qualifier selects the discovery
	 * alerter bean.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	/**
	 * Maps a datastore MOR value within a virtual center to the stored Datastore; a null result
	 * makes discoverDisk skip the disk.
	 */
	@Autowired
	private DatastoreService datastoreService;

	/**
	 * Consulted only for new, invalid disks, to decide whether they are left out as hot-add disks.
	 */
	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;

	/**
	 * Mutates vm's disk list in place, adding, refreshing and removing records; any Throwable,
	 * checked or not, is rethrown wrapped in VirtualDiskServiceException.
	 */
	public UpdateVmDisksResponse update(VirtualCenter vc, VirtualMachine vm, VirtualMachineFileLayoutEx layout, List<VirtualDisk> disks, Map<Integer, VirtualController> controllers)
			throws VirtualDiskServiceException {
		try {
			// Keyed by device key so that discoverDisk refreshes the stored record for a device
			// instead of adding a duplicate.
			final Map<Integer, com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> existingDisks = new HashMap<>(5);
			final Set<Integer> rdmDisks = new HashSet<>(2);
			// One timestamp for the whole pass: every disk refreshed below gets exactly this
			// value, which is what the stale-record sweep compares by equality.
			final DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
			for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk : vm.getVirtualDisks()) {
				existingDisks.put(disk.getIdentifier(), disk);
			}

			for (VirtualDisk vd : disks) {
				discoverDisk(vc, rdmDisks, existingDisks, vm, vd, controllers, currentDatetime);
			}

			// Records not stamped in this pass are dropped, whether their device is gone or
			// discoverDisk returned early for it (no datastore, unknown backing). The iterator's
			// remove avoids a ConcurrentModificationException.
			for (Iterator<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> iterator = vm.getVirtualDisks().iterator(); iterator.hasNext(); ) {
				com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk disk = iterator.next();
				if (!disk.getUpdated().equals(currentDatetime)) {
					alerter.l7info("vcloud.services.discovery.removing.disk", disk.getName(), disk.getDiskIdentifier(), disk.isValid());
					iterator.remove();
				}
			}

			// Without a usable layout, both allocated sizes fall back to capacity, e.g. a disk of
			// 10485760 KB reports 10485760 KB with and without snapshots.
			if (layout == null || layout.getFile() == null || layout.getDisk() == null) {
				alerter.l7warn("vcloud.services.discovery.vm.disk.no.layout", vm.getName());
				for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk vd : vm.getVirtualDisks()) {
					vd.setAllocatedWithSnapshotsInKb(vd.getCapacityInKb());
					vd.setAllocatedInKb(vd.getCapacityInKb());
				}
			} else {
				alerter.l7warn("vcloud.services.discovery.vm.disk.layout", ReflectionToStringBuilder.toString(layout, ToStringRecursiveStyle.getInstance()));
				calculateAllocatedSize(vm.getVirtualDisks(), layout);
			}

			Pair<VM_DISKS_NOT_SUPPORTED, UpdateVmDisksResponse.VM_DISKS_WARNING> supportedInfo = collectSupportedState(vm.getVirtualDisks());

			return new UpdateVmDisksResponse(supportedInfo.getOne(), supportedInfo.getTwo());
		} catch (Throwable t) {
			throw new VirtualDiskServiceException(t);
		}
	}

	/**
	 * Branch order matters: the specific disk backings are subclasses of
	 * VirtualDeviceFileBackingInfo, so the generic file-backing branch must come after them. Every
	 * early return leaves the record unstamped, so update's sweep removes an existing record for
	 * that device.
	 */
	private void discoverDisk(VirtualCenter vc, Set<Integer> rdmDisks, Map<Integer, com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> existingDisks, VirtualMachine vm, VirtualDevice device, Map<Integer, VirtualController> controllers, DateTime timestamp)
			throws DatastoreServiceException {

		SUPPORTED_STATE supportedState = SUPPORTED_STATE.SUPPORTED;
		String dsMor = null;
		String filename = null;
		final Integer diskIdentifier = device.getKey();
		VirtualDeviceBackingInfo backingInfo = device.getBacking();
		// Safe only because update passes the VirtualDisk list; any other device type would fail
		// this cast.
		VirtualDisk virtualDisk = (VirtualDisk) device;
		String name = StringUtils.unescapeVmwareUrlChars(device.getDeviceInfo().getLabel());
		com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE diskType;
		String extendedInfo = null;

		if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
			// findSourceBi follows the parent chain to the root backing, so datastore, file name
			// and disk mode come from the base disk, not the newest delta.
			VirtualDiskFlatVer2BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			diskType = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.FLAT;
			ManagedObjectReference ds = bi.getDatastore();
			if (ds == null && bi.getParent() != null) {
				ds = bi.getParent().getDatastore();
			}
			if (ds == null) {
				alerter.l7warn("vcloud.services.discovery.vm.disk.no.ds", name);
				return;
			}
			dsMor = ds.getValue();
			filename = bi.getFileName();
			// Either independent mode makes the disk INDEPENDENT and therefore invalid.
			if ("independent_persistent".equals(bi.getDiskMode()) || "independent_nonpersistent".equals(bi.getDiskMode())) {
				supportedState = SUPPORTED_STATE.INDEPENDENT;
			}
			extendedInfo = ReflectionToStringBuilder.toString(bi, ToStringOneLevelStyle.getInstance());

		} else if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			diskType = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.RAW;
			// Raw mappings are also resolved to the root of their parent chain.
			VirtualDiskRawDiskMappingVer1BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			ManagedObjectReference ds = bi.getDatastore();

			if (ds == null) {
				alerter.l7warn("vcloud.services.discovery.vm.disk.no.ds", name);
				return;
			}
			dsMor = ds.getValue();
			filename = bi.getFileName();
			rdmDisks.add(diskIdentifier);
			// PHYSICAL needs both physical compatibility and an independent mode; a virtual-mode
			// mapping or a physical one in a dependent mode stays SUPPORTED.
			if ( "physical".equals(bi.getCompatibilityMode())
				 || "physicalMode".equals(bi.getCompatibilityMode())
					) {
				if ("independent_persistent".equals(bi.getDiskMode())
					|| "independent_nonpersistent".equals(bi.getDiskMode())
					) {
					supportedState = SUPPORTED_STATE.PHYSICAL;
				}
			}

			extendedInfo = ReflectionToStringBuilder.toString(bi, ToStringOneLevelStyle.getInstance());

		} else if (backingInfo instanceof VirtualDiskSparseVer1BackingInfo ||
				backingInfo instanceof VirtualDiskSparseVer2BackingInfo ||
				backingInfo instanceof VirtualDiskSeSparseBackingInfo) {
			diskType = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.SPARSE;
			// The datastore and file name come from the root backing, but the disk mode below is
			// read from the device's own top-level backing.
			VirtualDeviceFileBackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			ManagedObjectReference ds = bi.getDatastore();
			if (ds == null) {
				alerter.l7warn("vcloud.services.discovery.vm.disk.no.ds", name);
				return;
			}
			dsMor = ds.getValue();
			filename = bi.getFileName();
			String diskMode = null;
			if (backingInfo instanceof VirtualDiskSparseVer1BackingInfo) {
				diskMode = ((VirtualDiskSparseVer1BackingInfo) backingInfo).getDiskMode();
			} else if (backingInfo instanceof VirtualDiskSparseVer2BackingInfo) {
				diskMode = ((VirtualDiskSparseVer2BackingInfo) backingInfo).getDiskMode();
			} else {
				diskMode = ((VirtualDiskSeSparseBackingInfo) backingInfo).getDiskMode();
			}
			if ("independent_persistent".equals(diskMode) || "independent_nonpersistent".equals(diskMode)) {
				supportedState = SUPPORTED_STATE.INDEPENDENT;
			}
			extendedInfo = ReflectionToStringBuilder.toString(bi, ToStringOneLevelStyle.getInstance());

		} else if (backingInfo instanceof VirtualDeviceFileBackingInfo) {
			ManagedObjectReference ds = ((VirtualDeviceFileBackingInfo) backingInfo).getDatastore();
			if (ds == null) {
				alerter.l7warn("vcloud.services.discovery.vm.disk.no.ds", name);
				return;
			}
			dsMor = ds.getValue();
			filename = ((VirtualDeviceFileBackingInfo) backingInfo).getFileName();
			diskType = com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.TYPE.PMEM;
			extendedInfo = ReflectionToStringBuilder.toString(backingInfo, ToStringOneLevelStyle.getInstance());

			Datastore datastore = datastoreService.getByMorIdAndVirtualCenter(dsMor, vc);

			if (datastore == null || !"PMEM".equalsIgnoreCase(datastore.getType())) {
				alerter.l7warn("vcloud.services.discovery.vm.disk.unknown", name, backingInfo.getClass().getName());
				return;
			}
			supportedState = SUPPORTED_STATE.ON_PMEM_DATASTORE;
		} else {
			alerter.l7warn("vcloud.services.discovery.vm.disk.unknown", name, backingInfo.getClass().getName());
			return;
		}
		// Lookup is scoped to the virtual center because the MOR value alone is not used as a
		// global key here.
		Datastore datastore = datastoreService.getByMorIdAndVirtualCenter(dsMor, vc);
		if (datastore == null) {
			alerter.l7warn("vcloud.services.discovery.vm.disk.no.ds2", name, dsMor);
			return;
		}
		// A PMEM datastore overrides any earlier state, including INDEPENDENT or PHYSICAL.
		if ("PMEM".equalsIgnoreCase(datastore.getType())) {
			supportedState = SUPPORTED_STATE.ON_PMEM_DATASTORE;
		}

		com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk vdisk =
				ObjectUtils.firstNonNull(existingDisks.get(diskIdentifier), new com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk());
		// Only SUPPORTED disks are valid.
		boolean valid = supportedState == SUPPORTED_STATE.SUPPORTED;
		// Allocated sizes are reset to zero here; update fills them afterwards from the layout or
		// from capacity, and calculateAllocatedSize adds onto the zeroed snapshot total.
		vdisk.setName(name)
				.setCapacityInKb(virtualDisk.getCapacityInKB())
				.setAllocatedInKb(0l)
				.setAllocatedWithSnapshotsInKb(0l)
				.setType(diskType)
				.setValid(valid)
				.setSupportedState(supportedState)
				.setStorageProfile(vm.getStorageProfile())
				.setDatastore(datastore)
				.setUpdated(timestamp);

		// A null id marks a record that has not been persisted yet. A new, invalid disk reported
		// as used in hot-add is not attached, so it never enters the VM's list.
		if (vdisk.getId() == null) {
			if ( !valid
			     && hypervisorDiscoveryService.isUsedInHotAdd(vm, vdisk)
					) {
				alerter.l7info("vcloud.services.discovery.skip.hot.add.disk", vdisk.getName());
				return;
			}

			// Attaching sets the device key and owner and adds the record to the VM list, which
			// puts it in update's sweep with the current stamp.
			vdisk.setIdentifier(diskIdentifier)
			     .setInstalledInVm(vm);
			vm.getVirtualDisks()
			  .add(vdisk);
		}

		String controllerName = VcloudUtils.detectControllerName(device.getControllerKey(), controllers);

		// Capacity is converted from KB to bytes for display, e.g. 1048576 KB becomes 1073741824
		// bytes.
		alerter.l7info("vcloud.services.discovery.found.disk",
				vdisk.getName(),
				valid,
				supportedState,
				RenderingUtils.prettyBytes(vdisk.getCapacityInKb() * 1024),
				controllerName,
				extendedInfo == null ? Lang.get("common.na") : extendedInfo);
	}


	/**
	 * Sets the allocated sizes of the given disks from the file layout of their virtual machine.
	 */
	public void calculateAllocatedSize(List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> disks, VirtualMachineFileLayoutEx layoutExt) {
		// A null or empty list returns at once; the layout is not read.
		if (disks == null || disks.size() == 0) {
			return;
		}

		// Layout disk entries refer to disks by device key, the same value stored as the
		// identifier.
		Map<Integer, com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> diskKeyToDisk = new HashMap<>(disks.size());

		for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk vd : disks) {
			diskKeyToDisk.put(vd.getIdentifier(), vd);
		}

		// File sizes in bytes, keyed by the file key that the disk units reference.
		Map<Integer, Long> fileKeyToSize = new HashMap<>(20);
		for (VirtualMachineFileLayoutExFileInfo fi : layoutExt.getFile()) {
			fileKeyToSize.put(fi.getKey(), fi.getSize());
		}

		// Layout entries without a matching disk or without a chain are skipped, so those disks
		// keep their current allocated values.
		for (VirtualMachineFileLayoutExDiskLayout layout : layoutExt.getDisk()) {
			com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk vd = diskKeyToDisk.get(layout.getKey());

			if (vd == null) {
				continue;
			}

			VirtualMachineFileLayoutExDiskUnit[] chain = layout.getChain();
			if (chain == null) {
				continue;
			}

			// Allocated size comes only from the first chain unit and at most its first two file
			// keys; further keys are ignored and missing sizes count as 0. Example: keys 3 and 4
			// of 1024 and 2096128 bytes give (1024 + 2096128) / 1024 = 2048 KB.
			if (chain.length > 0) {

				if (chain[0].getFileKey().length >= 2) {
					Long size1 = fileKeyToSize.get(chain[0].getFileKey()[0]);
					Long size2 = fileKeyToSize.get(chain[0].getFileKey()[1]);
					vd.setAllocatedInKb(((size1 != null ? size1 : 0L) + (size2 != null ? size2 : 0L)) / 1024);
				} else if (chain[0].getFileKey().length == 1) {
					Long size1 = fileKeyToSize.get(chain[0].getFileKey()[0]);
					vd.setAllocatedInKb((size1 != null ? size1 : 0L) / 1024);
				}
			}

			// Sums every file of every chain unit and adds the result in KB onto the current
			// snapshot total, truncating once at the end. Example: two units with two 1048576-byte
			// files each give 4194304 / 1024 = 4096 KB.
			Long allocated = 0l;
			for (VirtualMachineFileLayoutExDiskUnit du : chain) {
				for (int fileKey : du.getFileKey()) {
					Long size = fileKeyToSize.get(fileKey);
					allocated += (size != null ? size : 0);
				}
			}
			vd.setAllocatedWithSnapshotsInKb(vd.getAllocatedWithSnapshotsInKb() + allocated / 1024);
		}

	}

	/**
	 * PMEM wins over everything; independent or physical disks are checked next; the size check
	 * runs only if the VM is still SUPPORTED. An empty list yields SUPPORTED with NO_WARNING.
	 */
	private Pair<VM_DISKS_NOT_SUPPORTED, UpdateVmDisksResponse.VM_DISKS_WARNING> collectSupportedState(List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> virtualDisks) {
		UpdateVmDisksResponse.VM_DISKS_WARNING vmWarnings = UpdateVmDisksResponse.VM_DISKS_WARNING.NO_WARNING;
		UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED vmNotSupported = UpdateVmDisksResponse.VM_DISKS_NOT_SUPPORTED.SUPPORTED;

		boolean hasPmemDisk = false;
		int rdmDiskCount = 0;
		for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk virtualDisk : virtualDisks) {
			// SUPPORTED disks fall through the switch untouched; INDEPENDENT disks are counted
			// together with PHYSICAL ones.
			switch (virtualDisk.getSupportedState()) {
				case INDEPENDENT:
				case PHYSICAL:
					rdmDiskCount++;
					break;
				case ON_PMEM_DATASTORE:
					hasPmemDisk = true;
					break;
			}
		}

		if (hasPmemDisk) {
			vmNotSupported = VM_DISKS_NOT_SUPPORTED.ONE_DISK_AT_PMEM_DATASTORE;
		} else if (rdmDiskCount > 0) {
			// Example: with three disks, three counted gives not supported, while one counted
			// gives only a warning.
			if (rdmDiskCount == virtualDisks.size()) {
				vmNotSupported = VM_DISKS_NOT_SUPPORTED.ALL_INDEPENDENT_OR_RDM_PHYSICAL;
			} else {
				vmWarnings = VM_DISKS_WARNING.INDEPENDENT_OR_RDM_PHYSICAL;
			}
		}

		if (vmNotSupported == VM_DISKS_NOT_SUPPORTED.SUPPORTED) {
			int invalidDisksCount = 0;
			// Counts by allocated size, not capacity. Since 2199023255552 / 1024 = 2147483648, the
			// +1 makes a disk count from 2147483647 KB allocated.
			for (com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk vd : virtualDisks) {
				// disks of 2 TiB and more
				if (1024L * (vd.getAllocatedInKb() + 1) >= 2199023255552L) {
					invalidDisksCount++;
				}
			}

			// All disks too large makes the VM unsupported; only some of them too large gives just
			// a warning.
			if (invalidDisksCount > 0) {
				if (invalidDisksCount == virtualDisks.size()) {
					vmNotSupported = VM_DISKS_NOT_SUPPORTED.ALL_TOO_LARGE_AND_LOW_HOST_VERSION;
				} else {
					vmWarnings = UpdateVmDisksResponse.VM_DISKS_WARNING.TOO_LARGE_AND_LOW_HOST_VERSION;
				}
			}
		}

		// Order must stay (not supported, warning), matching getOne and getTwo in update.
		return new ImmutablePair(vmNotSupported, vmWarnings);
	}

	/**
	 * Recurses through getParent until a backing has none and returns that root; depth equals the
	 * chain length. File backings of other types are returned unchanged. The unchecked cast lets
	 * each caller pick the type, so a mismatch surfaces as a ClassCastException at the caller's
	 * assignment.
	 */
	private <T> T findSourceBi(VirtualDeviceFileBackingInfo bi) {
		if (bi instanceof VirtualDiskFlatVer2BackingInfo) {
			return ((VirtualDiskFlatVer2BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskFlatVer2BackingInfo) bi).getParent()) : (T) bi;
		} else if (bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			return ((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent()) : (T) bi;
		} else if (bi instanceof VirtualDiskSparseVer1BackingInfo) {
			return ((VirtualDiskSparseVer1BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSparseVer1BackingInfo) bi).getParent()) : (T) bi;
		} else if (bi instanceof VirtualDiskSparseVer2BackingInfo) {
			return ((VirtualDiskSparseVer2BackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSparseVer2BackingInfo) bi).getParent()) : (T) bi;
		} else if (bi instanceof VirtualDiskSeSparseBackingInfo) {
			return ((VirtualDiskSeSparseBackingInfo) bi).getParent() != null ? findSourceBi(((VirtualDiskSeSparseBackingInfo) bi).getParent()) : (T) bi;
		}
		return (T) bi;
	}

	/**
	 * now selects removeAndFlush over remove; any failure is wrapped in
	 * VirtualDiskServiceException.
	 */
	public void remove(com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk virtualDisk, boolean now) throws VirtualDiskServiceException {
		try {
			if (now) {
				gr.removeAndFlush(virtualDisk);
			} else {
				gr.remove(virtualDisk);
			}
		} catch (Throwable t) {
			throw new VirtualDiskServiceException(t);
		}
	}

	/**
	 * Fetches every disk whose storageProfile attribute equals the given profile, passing null for
	 * the resolver's second parameter; failures are wrapped.
	 */
	public List<com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk> getAllByVdcStorageProfile(VdcStorageProfile vdcStorageProfile) throws VirtualDiskServiceException {
		try {
			return gr.getMultipleByAttribute(com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDisk.class, null, "storageProfile", vdcStorageProfile);
		} catch (Throwable t) {
			throw new VirtualDiskServiceException(t);
		}
	}
}
