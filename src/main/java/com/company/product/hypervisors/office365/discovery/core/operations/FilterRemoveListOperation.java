/*
 * Spares from a removal plan an item named by a vid and, through a work list, every parent above
 * it that is also planned. The plan maps an item type to a set of ids; an item is spared by taking
 * its id out of the set for its type. Each spared item is logged with a message key that tells the
 * first item apart from its parents.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.operation.AbstractFilterRemoveListOperation;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Takes out of a planned removal the Office 365 items still in use, with the groups and the
 * account above them.
 */
@Component("Office365FilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Office 365 items have no other users than jobs, mappings, monitoring and tenants.
    }

    @Override
    protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
        // A null vid or plan leaves the plan unchanged.
        if (vid == null || plannedForRemoval == null) {
            return;
        }
        List<String> vidList = new ArrayList<>();
        vidList.add(vid);
        // The climb stops when a type has nothing planned, when the item is not Hierarchical, or
        // when its id was not planned. A planned grandparent is reached only through a planned
        // parent.
        while (!vidList.isEmpty()) {
            String currentVid = vidList.remove(0);
            Set<Long> candidates = plannedForRemoval.get(InventoryTypeService.getTypeInfoFromVid(currentVid).getType());
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            Identifiable item = InventoryUtils.get(gr, currentVid);
            if (item instanceof Hierarchical && candidates.remove(item.getId())) {
                // The first key is used for the item named by vid and the second for each parent
                // spared because of it.
                alerter.l7info(Options.prefixedBy(item), currentVid.equals(vid) ? "office365.services.discovery.ict.sparing1"
                        : "office365.services.discovery.ict.sparing2", reason);
                Identifiable parent = (Identifiable) ((Hierarchical) item).getParent();
                if (parent != null) {
                    vidList.add(InventoryTypeService.toVid(parent));
                }
            }
        }
    }
}
