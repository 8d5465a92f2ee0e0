/*
 * Takes Wasabi buckets that back up repositories, along with their ancestors, out of a discovery
 * removal plan. The plan maps each inventory type to the set of ids due for removal, and this
 * class changes those sets in place. removeAdditionalItems collects the current and desired bucket
 * of every WASABI repository and passes each one's vid to removeFromList. removeFromList then
 * climbs the parent chain, removing ids from the plan and logging an info alert for each element
 * it spares.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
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

@Component("WasabiFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Only repositories whose "type" attribute is WASABI are considered; each one can protect
        // up to two buckets.
        List<BackupRepository> brList = gr.getMultipleByAttribute(BackupRepository.class, null, "type", BackupRepository.TYPE.WASABI);
        for (BackupRepository br : brList) {
            WasabiBucket b = br.getWasabiBucket();
            WasabiBucket bd = br.getWasabiBucketDesired();
            if (b != null) {
                final String bvid = InventoryTypeService.toVid(b);
                final String reason = Lang.get("services.discovery.ict.reason5", br.getName());
                removeFromList(bvid, plannedForRemoval, reason);
            }
            // The desired bucket is handled only when it has a different id from the current one,
            // so a repository whose current and desired bucket are the same bucket is processed
            // once.
            if (bd != null && (b == null || !b.getId().equals(bd.getId()))) {
                final String bvid = InventoryTypeService.toVid(bd);
                final String reason = Lang.get("services.discovery.ict.reason5", br.getName());
                removeFromList(bvid, plannedForRemoval, reason);
            }
        }
    }

    @Override
    protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, final String reason) {
        // With no vid or no plan there is nothing to spare, so the method returns without logging.
        if (vid == null || plannedForRemoval == null) {
            return;
        }
        String nextVid = vid;
        // A work list holding the next vid to visit; each pass adds at most one parent, so it
        // never holds more than one entry and the loop is a walk up the hierarchy.
        final List<String> nestedVids = new ArrayList<>(1);
        nestedVids.add(nextVid);
        do {
            nextVid = nestedVids.get(0);
            nestedVids.remove(0);
            if (nextVid != null) {
                TypeInfo ti = InventoryTypeService.getTypeInfoFromVid(nextVid);
                // The plan is looked up by the type decoded from the vid; if that type has no
                // planned ids, the element is not spared and the walk stops.
                Set<Long> ids = plannedForRemoval.get(ti.getType());
                if (ids != null && !ids.isEmpty()) {
                    Identifiable element = (Identifiable) InventoryUtils.get(gr, nextVid);
                    // The walk goes on only when ids.remove reports that the element really was
                    // planned for removal, so ancestors of an element that was never planned are
                    // left untouched.
                    if (element != null && element instanceof Hierarchical && ids.remove(element.getId())) {
                        // The starting element is logged with the sparing1 key and each ancestor
                        // with sparing4, both with the same reason text.
                        alerter.l7info(Options.prefixedBy(element),
                            nextVid.equals(vid) ? "wasabi.services.discovery.ict.sparing1" : "wasabi.services.discovery.ict.sparing4",
                            reason);
                        // Queuing the parent makes the next pass try to spare it too; the walk
                        // ends at a null parent or at the first ancestor that is not in the plan.
                        Identifiable parent = (Identifiable) ((Hierarchical) element).getParent();
                        if (parent != null) {
                            nestedVids.add(InventoryTypeService.toVid(parent));
                        }
                    }
                }
            }
        }
        while (nestedVids.size() > 0);
    }

}
