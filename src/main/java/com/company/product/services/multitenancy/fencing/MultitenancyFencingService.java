/*
 * Answers fencing questions by scanning every stored tenant, tenant draft and backup repository
 * through the generic resolver on each call, with nothing cached between calls. addTree parses the
 * inventory JSON from tenant references and drafts into node maps, and NodeUtils extracts from
 * them the leaf and container vids used for matching. Repository ownership comes from each
 * repository's tenant link, while a draft lists its repositories as a JSON array of ids. Every
 * public method wraps any Throwable in MultitenancyServiceException.
 */
package com.company.product.services.multitenancy.fencing;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesRequest;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps tenants apart: tells which inventory, repositories and items other tenants already hold,
 * from the tenants' stored inventory references and repository assignments, and from the drafts
 * of tenants still being set up.
 */
@Service
public class MultitenancyFencingService implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    /**
     * The inventory trees assigned to tenants, each as a map of nodes. The given tenant is left
     * out unless includeOwn is set, and so is the draft with the given id.
     */
    public List<Map> getAssignedInventories(@N Long tenantId, boolean includeOwn, @N Long excludedDraftId) throws MultitenancyServiceException {
        try {
            List<Map> result = new ArrayList<>();
            for (Tenant tenant : gr.getAll(Tenant.class)) {
                // A null tenantId matches no tenant, so every tenant is included; with tenants 1
                // and 2, tenantId 1 and includeOwn false, only tenant 2's tree is added.
                if (!includeOwn && tenant.getId().equals(tenantId)) {
                    continue;
                }
                TenantInventoryReference reference = tenant.getTenantInventoryReference();
                if (reference != null) {
                    addTree(result, reference.getJsonInventories());
                }
            }
            // Draft trees are added regardless of includeOwn; only the draft whose id equals
            // excludedDraftId is left out, and a null id leaves none out.
            for (TenantDraft draft : gr.getAll(TenantDraft.class)) {
                if (!draft.getId().equals(excludedDraftId)) {
                    addTree(result, draft.getJsonInventories());
                }
            }
            return result;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Ids of the repositories assigned to tenants other than the given one.
     */
    public List<Long> getOtherTenantAssignedRepositoryIds(@N Long tenantId) throws MultitenancyServiceException {
        try {
            List<Long> result = new ArrayList<>();
            for (BackupRepository br : gr.getAll(BackupRepository.class)) {
                // Repositories without a tenant are not counted; a null tenantId returns every
                // assigned repository.
                if (br.getTenant() != null && !br.getTenant().getId().equals(tenantId)) {
                    result.add(br.getId());
                }
            }
            return result;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Which of the given items the tenant's assigned inventory names; the locations name the
     * tenant's inventory once for each.
     */
    public CheckTenantContainsReferencesResponse checkTenantContainsReferences(CheckTenantContainsReferencesRequest request) throws MultitenancyServiceException {
        try {
            Tenant tenant = gr.reattach(request.getTenant());
            TenantInventoryReference reference = tenant.getTenantInventoryReference();
            // A tenant with no inventory reference, or a request with no vid map, gives the empty
            // response rather than an error.
            if (reference == null || request.getCheckVidList() == null) {
                return CheckTenantContainsReferencesResponse.empty();
            }
            List<Map> trees = new ArrayList<>();
            addTree(trees, reference.getJsonInventories());
            List<String> leaves = new ArrayList<>();
            List<String> containers = new ArrayList<>();
            // Leaves and containers are both collected, so an item matches whether it is a leaf or
            // holds other nodes.
            NodeUtils.extractVidsInUsed(leaves, containers, trees);

            List<String> referenced = new ArrayList<>();
            List<String> locations = new ArrayList<>();
            // Each type and id pair becomes a vid; for example, a type mapped to {5, 9} whose id 5
            // appears in the tree yields referenced [vid of 5] and locations [tenant name], the
            // two lists staying index-aligned.
            for (Map.Entry<HasTypeId, Set<Long>> entry : request.getCheckVidList().entrySet()) {
                for (Long id : entry.getValue()) {
                    String vid = InventoryTypeService.toVid(entry.getKey(), id);
                    if (leaves.contains(vid) || containers.contains(vid)) {
                        referenced.add(vid);
                        locations.add(tenant.getName());
                    }
                }
            }
            return new CheckTenantContainsReferencesResponse(referenced, locations);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public void removeTenantDraft(Long draftId) throws MultitenancyServiceException {
        try {
            // A missing draft is ignored, so a repeated removal just does nothing.
            TenantDraft draft = gr.get(TenantDraft.class, draftId);
            if (draft != null) {
                gr.remove(draft);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * The draft that asks for the repository, or null.
     */
    public TenantDraft getDependantTenantDraft(BackupRepository br) throws MultitenancyServiceException {
        try {
            // Returns the first draft, in getAll order, whose id array lists the repository;
            // drafts with no repository JSON are skipped.
            for (TenantDraft draft : gr.getAll(TenantDraft.class)) {
                if (draft.getJsonRepositories() == null) {
                    continue;
                }
                // The JSON is read as an array of Long ids; a literal null gives null and is
                // skipped, while malformed JSON throws and ends the search with the wrapped
                // exception.
                Long[] ids = SerializationUtils.getSharedGsonInstance().fromJson(draft.getJsonRepositories(), Long[].class);
                if (ids != null) {
                    for (Long id : ids) {
                        if (br.getId().equals(id)) {
                            return draft;
                        }
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    private static void addTree(List<Map> trees, @N String json) {
        // Null or empty JSON and a JSON null literal add nothing, so callers get only parsed trees
        // in the list.
        if (json != null && !json.isEmpty()) {
            Map tree = SerializationUtils.getSharedGsonInstance().fromJson(json, Map.class);
            if (tree != null) {
                trees.add(tree);
            }
        }
    }
}
