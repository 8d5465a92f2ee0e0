/*
 * Spares inventory items from a pending removal map when they are used as containers by Azure blob
 * backup repositories. removeAdditionalItems collects each such repository's current and desired
 * container and hands their vids to removeFromList. removeFromList then walks from that item up
 * through its parents, taking each id out of the candidate set for its type and logging why it was
 * kept.
 */
package com.company.product.hypervisors.azure.discovery.core.operations;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component(value="AzureFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

	@SuppressWarnings("unchecked")
	@Override
	protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
		// Only repositories whose type attribute equals the Azure blob type are checked.
		List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class, null, "type", BackupRepository.TYPE.AZURE_BLOB);
		for(BackupRepository backupRepository : backupRepositories){
			AzureBlobContainer container = backupRepository.getContainer();
			AzureBlobContainer containerDesired = backupRepository.getContainerDesired();
			if(container != null){
				String containerVid = InventoryTypeService.toVid(container);
				String reason = Lang.get("services.discovery.ict.reason5", new Object[]{backupRepository.getName()});
				removeFromList(containerVid, plannedForRemoval, reason);
			}
			// The desired container gets its own call only when there is no current container or
			// its id differs, so a repository whose two containers share an id triggers one walk.
			if(containerDesired != null && (container == null || !container.getId().equals(containerDesired.getId()))){
				String containerDesiredVid = InventoryTypeService.toVid(containerDesired);
				String reason = Lang.get("services.discovery.ict.reason5", new Object[]{backupRepository.getName()});
				removeFromList(containerDesiredVid, plannedForRemoval, reason);
			}
		}
	}

	@Override
	protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason){
		// A null vid or map means there is nothing to spare.
		if(vid == null || plannedForRemoval == null){
			return;
		}
		String currentVid = vid;
		List<String> vidList = new ArrayList<>(1);
		vidList.add(currentVid);
		// vidList acts as a queue; each processed item adds at most its parent, so it never holds
		// more than one vid.
		do{
			currentVid = vidList.get(0);
			vidList.remove(0);
			if(currentVid != null){
				TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
				Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
				if(candidates != null && !candidates.isEmpty()){
					@SuppressWarnings("unchecked")
					Identifiable item = InventoryUtils.get(gr, currentVid);
					// The walk climbs only when the item was actually removed from the candidate
					// set, so it stops at the first item not planned for removal or not
					// hierarchical.
					if(item != null && item instanceof Hierarchical && candidates.remove(item.getId())){
						// The starting item logs sparing1 and every ancestor logs sparing4, with
						// the reason as the message parameter.
						alerter.l7info(Options.prefixedBy(new Identifiable[]{item}), currentVid.equals(vid) ? "azure.services.discovery.ict.sparing1" : "azure.services.discovery.ict.sparing4", new Object[]{reason});
						Identifiable parent = (Identifiable) ((Hierarchical) item ).getParent();
						if(parent != null){
							vidList.add(InventoryTypeService.toVid(parent));
						}
					}
				}
			}
		} while(vidList.size() > 0);
	}
	
}
