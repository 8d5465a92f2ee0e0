/*
 * Forms the base Hyper-V mapping resolver. Disk and NIC identifiers, the mapping target and the
 * config file storage path are read directly from the given objects. Default target storage and
 * default target network both return null here, and subclasses override those two methods.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract mapping resolver for HYPERV.
 */
public abstract class AbstractMappingResolver implements MappingResolver
{
	@Autowired
	protected GenericResolver gr;

	@Override
	public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk)
	{
		return virtualDisk.getDiskIdentifier();
	}

	@Override
	public String resolveDiskTargetIdentifier(ComponentMapping mapping)
	{
		return mapping.getTarget();
	}

	@Override
	public String resolveDefaultTargetStorage(SourceObject jobObject)
	{
		// Null means there is no default target storage.
		return null;
	}

	@Override
	public String resolveConfigFileTargetStorage(SourceObject jobObject)
	{
		return jobObject.getTargetStoragePath();
	}

	@Override
	public String resolveNicSourceIdentifier(VmVirtualNic virtualNic)
	{
		return virtualNic.getNicIdentifier();
	}

	@Override
	public String resolveNicTargetIdentifier(Net network)
	{
		// The network is cast to the Hyper-V Network type, so any other Net implementation raises
		// ClassCastException.
		return ((Network) network).getUuid();
	}

	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject)
	{
		return null;
	}

	/**
	 * Scans the list in order and returns the first network whose id equals the candidate's. It
	 * returns null when the list is empty or nothing matches.
	 */
	@Override
	public Net resolveTargetNetwork(Net candidate, List<? extends Net> availableTargetNetworks)
	{
		for (Net availableTargetNetwork : availableTargetNetworks)
		{
			if (candidate.getId().equals(availableTargetNetwork.getId()))
			{
				return availableTargetNetwork;
			}
		}
		return null;
	}
}
