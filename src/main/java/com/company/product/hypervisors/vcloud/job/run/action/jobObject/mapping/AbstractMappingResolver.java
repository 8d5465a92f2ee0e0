/*
 * Maps the disks, NICs, networks and storage of a vCloud job's source object to identifiers on the
 * target side. Disk and NIC source identifiers are read directly from the source item. Disk
 * targets, config-file storage and the default storage in subclasses all pass a storage vid
 * through resolveTargetStorage. That method loads the inventory object and converts it to a
 * datastore MOR id or a storage profile name. Default storage and default network return null
 * here, and subclasses can override them.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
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
	/**
	 * Injected resolver. resolveTargetStorage and subclasses use it to load inventory objects by
	 * vid.
	 */
	@Autowired
	protected GenericResolver gr;
	@Override
	public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
		return virtualDisk.getDiskIdentifier();
	}

	@Override
	public String resolveDiskTargetIdentifier(ComponentMapping mapping) {
		// The mapping's target vid is treated as a storage vid, so a target that is not a
		// Datastore or VdcStorageProfile ends in FeatureNotSupportedException.
		return resolveTargetStorage(mapping.getTargetVid());
	}

	@Override
	public String resolveDefaultTargetStorage(SourceObject sourceObject) {
		// No default storage at this level, and callers must handle null. RecoveryMappingResolver
		// supplies one.
		return null;
	}

	@Override
	public String resolveConfigFileTargetStorage(SourceObject sourceObject) {
		return resolveTargetStorage(VcloudJobUtils.resolveStorageVidBySourceObject(sourceObject));
	}

	@Override
	public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
		return virtualNic.getNicIdentifier();
	}

	@Override
	public String resolveNicTargetIdentifier(Net network) {
		// Only VdcNetwork and VappNetwork carry a usable target name. Any other Net type, or null,
		// falls through to the null return.
		if (network instanceof VdcNetwork) {
			return ((VdcNetwork) network).getName();
		} else if (network instanceof VappNetwork) {
			return ((VappNetwork) network).getName();
		}

		return null;
	}

	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject) {
		return null;
	}
	
	 /**
	  * A Datastore resolves to its MOR id, and a VdcStorageProfile resolves to its name. Since
	  * instanceof is false for null, a null lookup result also reaches the throw, with "null" in
	  * the message.
	  */
	 protected String resolveTargetStorage(String storageVid) {
         Storage storage = InventoryUtils.getExisting(gr,storageVid);
         if(storage instanceof Datastore) {
        	 return ((Datastore)storage).getMorId();
         }else if(storage instanceof VdcStorageProfile) {
        	 return ((VdcStorageProfile)storage).getName();
         }
         throw new FeatureNotSupportedException("unknown target storage type: "+storage);
}

	@Override
	public Net resolveTargetNetwork(Net candidate, final List<? extends Net> availableTargetNetworks) {
		 // Takes the first available network whose name equals the candidate's, case-sensitively.
		 // An empty list or no match yields null.
		 for (Net availableTargetNetwork : availableTargetNetworks) {
             if (candidate.getName().equals(availableTargetNetwork.getName())) {
                     return availableTargetNetwork;
             }
     }
     return null;
	}
	
}
