/*
 * Resolves replication mappings. When the source item is a backup object, defaults come from the
 * job object, exactly as in recovery. For any other source, the base class's null defaults apply.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.mapping;

import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervReplicationMappingResolver")
public class ReplicationMappingResolver extends AbstractMappingResolver
{
	/**
	 * This class declares its own gr, hiding the inherited field, and the methods here resolve
	 * through this one.
	 */
	@Autowired
	protected GenericResolver gr;

	@Override
	public String resolveDefaultTargetStorage(SourceObject sourceObject)
	{
		// The source is fetched with get, not getExisting. Any result that is not a BackupObject,
		// including null, takes the base path.
		Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
		if (sourceItem instanceof BackupObject)
		{
			return sourceObject.getTargetStoragePath();
		}
		else
		{
			// For a source that is not a backup object, the base method returns null.
			return super.resolveDefaultTargetStorage(sourceObject);
		}
	}

	@Override
	public Net resolveDefaultTargetNetwork(SourceObject sourceObject)
	{
		Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
		if (sourceItem instanceof BackupObject)
		{
			String defaultTargetNetwork = null;
			// Find first NIC that allows selection of an existing target network.
			for (ComponentMapping cm : sourceObject.getComponentMappings())
			{
				// The NIC selection rule matches the recovery resolver's: the first virtual NIC
				// mapping with a valid target vid wins.
				if (InventoryTypeService.isVirtualNic(cm.getSourceVid()) && ValidationUtils.isValidVid(cm.getTargetVid()))
				{
					defaultTargetNetwork = cm.getTargetVid();
					break;
				}
			}

			Network network = null;
			// If no NIC mapping qualifies, the result stays null.
			if (ValidationUtils.isValidVid(defaultTargetNetwork))
			{
				network = InventoryUtils.getExisting(gr, defaultTargetNetwork);
			}
			return network;
		}
		else
		{
			return super.resolveDefaultTargetNetwork(sourceObject);
		}
	}
}
