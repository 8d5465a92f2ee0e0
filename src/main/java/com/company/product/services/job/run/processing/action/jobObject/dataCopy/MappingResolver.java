/*
 * Declares the lookups a data copy needs: identifier strings for source and target disks and NICs,
 * and the target storage and network to use for a source object.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

public interface MappingResolver {
	
	String resolveDiskSourceIdentifier(VmVirtualDisk disk);
	
	String resolveDiskTargetIdentifier(ComponentMapping diskMapping);
	
	String resolveDefaultTargetStorage(SourceObject srcVdo);
	
	String resolveConfigFileTargetStorage(SourceObject srcVdo);

	String resolveNicSourceIdentifier(VmVirtualNic sourceNic);
	
	String resolveNicTargetIdentifier(Net targetNet);

	Net resolveDefaultTargetNetwork(SourceObject sourceVdo);

	/**
	 * Picks the target network for one source network from candidates already narrowed to a single
	 * adapter type.
	 */
	Net resolveTargetNetwork(Net sourceNet, List<? extends Net> networksAvailableForSpecificAdapterType);
	
}
