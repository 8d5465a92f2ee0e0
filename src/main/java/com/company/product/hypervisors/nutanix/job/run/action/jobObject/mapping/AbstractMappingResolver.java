/*
 * Maps a VM's disks, NICs, storage and networks to identifiers on the target side during a
 * data-copy job. Disk and NIC source identifiers come straight from the disk or NIC object. Target
 * storage is looked up in inventory by its vid through the injected resolver and turned into a
 * storage container uuid. The default target storage and default network are null here, so a
 * subclass that needs defaults must override them.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractMappingResolver implements MappingResolver {

	@Autowired
	protected GenericResolver gr;

	@Override
	public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
		return virtualDisk.getDiskIdentifier();
	}

	@Override
	public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
		return resolveTargetStorage(mapping.getTargetVid());
	}

	@Override
	public String resolveDefaultTargetStorage(SourceObject sourceObject) {
		return null;
	}

	@Override
	public String resolveConfigFileTargetStorage(SourceObject sourceObject) {
		return resolveTargetStorage(sourceObject.getTargetStorageVid());
	}

	@Override
	public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
		return virtualNic.getNicIdentifier();
	}

	@Override
	public String resolveNicTargetIdentifier(Net network) {
		return ((Network) network).getUuid();
	}

	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
		return null;
	}

	/**
	 * Looks up the storage by vid and has three outcomes: null if inventory holds no such object,
	 * the uuid if it is a StorageContainer, and FeatureNotSupportedException for any other Storage
	 * type. Both disk target resolution and config-file target resolution go through it, so a
	 * change here affects both.
	 */
	protected String resolveTargetStorage(String storageVid) {
		Storage storage = (Storage) InventoryUtils.getExisting(gr, storageVid);

		if (storage == null) {
			return null;
		}

		if (storage instanceof StorageContainer) {
			return ((StorageContainer) storage).getUuid();
		} else {
			throw new FeatureNotSupportedException("unknown target storage type: " + storage);
		}
	}

	/**
	 * Scans the list in order and returns the first network whose uuid equals the candidate's. It
	 * returns null when nothing matches or the list is empty. The candidate and every listed item
	 * must be Network instances, or the casts throw.
	 */
	@Override
	public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
		for (Net availableTargetNetwork : availableTargetNetworks) {
			if (((Network) candidate).getUuid().equals(((Network) availableTargetNetwork).getUuid())) {
				return availableTargetNetwork;
			}
		}

		return null;
	}

}
