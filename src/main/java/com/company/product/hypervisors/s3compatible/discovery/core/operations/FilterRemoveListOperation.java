/*
 * Hooks into the generic removal planning for discovery results and spares items that
 * S3-compatible backup repositories still need. plannedForRemoval maps each type to the ids slated
 * for deletion, and taking an id out of that set spares the item. For each repository, its current
 * and desired buckets are spared, and so is each ancestor that was also planned, walking up
 * through getParent. Every spared item is logged with the repository-based reason.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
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

@Component("S3CompatibleFilterRemoveListOperation")
public class FilterRemoveListOperation extends AbstractFilterRemoveListOperation {

    /**
     * This is completely repository specific.
     */
    @Override
    protected void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // S3Compatible repositories
        List<BackupRepository> backupRepositories = gr.getMultipleByAttribute(BackupRepository.class, null,
                "type", BackupRepository.TYPE.S3_COMPATIBLE);
        // Each repository can point to both a current and a desired bucket, and both must survive.
        for (BackupRepository backupRepository : backupRepositories) {
            S3CompatibleBucket bucket = backupRepository.getS3CompatibleBucket();
            S3CompatibleBucket bucketDesired = backupRepository.getS3CompatibleBucketDesired();
            // bucket
            if (bucket != null) {
                String bucketVid = InventoryTypeService.toVid(bucket);
                String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
                removeFromList(bucketVid, plannedForRemoval, reason);
            }
            // bucketDesired
            if (bucketDesired != null && (bucket == null || !bucket.getId().equals(bucketDesired.getId()))) {
                String bucketDesiredVid = InventoryTypeService.toVid(bucketDesired);
                String reason = Lang.get("services.discovery.ict.reason5", backupRepository.getName());
                removeFromList(bucketDesiredVid, plannedForRemoval, reason);
            }
        }
    }

    /**
     * This is completely repository specific (because of checks in the end). Also because of names used in localization keys.
     */
    @Override
    protected void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason) {
        if (vid == null || plannedForRemoval == null) {
            return;
        }
        // A work list holding at most one entry, the next vid to check, starting with the
        // requested one.
        String currentVid = vid;
        List<String> vidList = new ArrayList<>(1);
        vidList.add(currentVid);
        do {
            currentVid = vidList.get(0);
            vidList.remove(0);
            if (currentVid == null) {
                continue;
            }
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(currentVid);
            Set<Long> candidates = plannedForRemoval.get(typeInfo.getType());
            // The walk ends at the first level whose type has nothing planned, so higher ancestors
            // are left as they are.
            if (candidates == null || candidates.isEmpty()) {
                continue;
            }
            Identifiable item = (Identifiable) InventoryUtils.get(gr, currentVid);
            // Items that are not hierarchical, or whose id was not planned, end the walk. The
            // remove call both tests and spares in one step.
            if (!(item instanceof Hierarchical) || !candidates.remove(item.getId())) {
                continue;
            }
            // The first key is for the requested item itself, and the second is for ancestors
            // spared on its behalf.
            alerter.l7info(Options.prefixedBy(item), //
                    currentVid.equals(vid) ? //
                            "s3compatible.services.discovery.ict.sparing1" : //
                            "s3compatible.services.discovery.ict.sparing4", //
                    reason); // reason (sparing for dependents)
            // parents of a spared item are spared as well
            Identifiable parent = (Identifiable) ((Hierarchical) item).getParent();
            // Example: bucket B in region R in discovery item D, all planned. B is spared and R is
            // queued, then R is spared and D is queued, then D is spared. The loop stops when an
            // item has no parent.
            if (parent != null) {
                vidList.add(InventoryTypeService.toVid(parent));
            }
        }
        while (vidList.size() > 0);
    }
}
