/*
 * Maps a job's source disks, NICs and config file to target resource identifiers that subclasses
 * pick up by inheritance. Source identifiers come straight from the disk or NIC. Target storage is
 * found by looking up a vid through the autowired resolver and reading the managed object id of a
 * datastore or datastore cluster. By default, no default storage or default network is given.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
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

/**
 * Abstract resolver of resource mapping. This only selects RAW resource
 * identifications using the specified component mapping (no additional logic).
 */
public abstract class AbstractMappingResolver implements MappingResolver {

	/**
	 * Lookup service used by resolveTargetStorage to load inventory items by vid. Subclasses may
	 * also use it.
	 */
	@Autowired
	protected GenericResolver gr;

	@Override
	public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
		return virtualDisk.getDiskIdentifier();
	}

	@Override
	public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
		// The mapping's target vid is treated as a storage vid, so disk targets resolve to a
		// datastore or datastore cluster id.
		return resolveTargetStorage(mapping.getTargetVid());
	}

	@Override
	public String resolveDefaultTargetStorage(SourceObject sourceObject) {
		// A null result means there is no default target storage. Subclasses override this to
		// supply one.
		return null;
	}

	@Override
	public String resolveConfigFileTargetStorage(SourceObject sourceObject) {
		// The config file goes to the storage set on the source object, even where the default
		// target storage is null.
		return resolveTargetStorage(sourceObject.getTargetStorageVid());
	}

	@Override
	public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
		return virtualNic.getNicIdentifier();
	}

	@Override
	public String resolveNicTargetIdentifier(Net network) {
		// The argument must be a VMware Network instance. Any other Net implementation fails this
		// cast.
		return ((Network) network).getMorId();
	}

	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
		// A null result means there is no default target network. Subclasses override this to
		// derive one.
		return null;
	}

	/**
	 * Returns null when no item exists for the vid. Any existing item that is neither a Datastore
	 * nor a DatastoreCluster raises FeatureNotSupportedException instead of returning null.
	 */
	protected String resolveTargetStorage(String storageVid) {
		Storage storage = (Storage) InventoryUtils.getExisting(gr, storageVid);
		if (storage == null) {
			return null;
		}
		if (storage instanceof Datastore) {
			return ((Datastore) storage).getMorId();
		} else if (storage instanceof DatastoreCluster) {
			return ((DatastoreCluster) storage).getMorId();
		}
		throw new FeatureNotSupportedException("unknown target storage type: " + storage);
	}

	@Override
	public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks) {
		for (Net availableTargetNetwork : availableTargetNetworks) {
			if (candidate.getName().equals(availableTargetNetwork.getName())) {
				return availableTargetNetwork;
			}
		}
		return null;
	}

}
