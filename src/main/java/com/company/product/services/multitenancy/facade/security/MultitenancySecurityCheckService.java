/*
 * Decides whether a tenant save request may go ahead by checking that its inventory items and
 * backup repositories do not clash with those the fencing service reports as assigned. canSave
 * extracts container and leaf VIDs from the requested inventory nodes through NodeUtils and
 * compares them with the VIDs extracted the same way from the assigned inventories. Only if no
 * inventory clash is found does it compare repository ids. A clash is logged through the tenant
 * discovery alerter, and if the clashing VID still resolves to an item it becomes a
 * MultitenancyManagementException. Every other failure is wrapped in that same exception type.
 */
package com.company.product.services.multitenancy.facade.security;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.call.SaveTenantInfoRequest;
import com.company.product.api.services.multitenancy.dto.TenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("MultitenancySecurityCheckService")
public class MultitenancySecurityCheckService {
    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private MultitenancyFencingService multitenancyFencingService;


    /**
     * Returns true when nothing clashes and false when a clash is found whose VID no longer
     * resolves; it throws when the VID resolves. Remote tenant requests return true before any
     * inventory or repository lookup is made.
     */
    public <T extends SaveTenantInfoRequest> boolean canSave(T request) throws MultitenancyManagementException {
        try {

            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();

            if (request.isRemoteTenant()) {
                // remote tenants are always accepted without checks
                return true;
            }

            // A null id is treated further down as the create case rather than the update case.
            Long tenantId = tenantInfoDto.getTenant().getId();

            boolean haveAssignedInv = false;
            // Stays empty unless a clash is found; the alert and exception block below runs only
            // once a VID has been stored here.
            String assignedVid = "";

            TenantInventoryDto iDto = tenantInfoDto.getTenantInventory();
            //Inventories
            if (iDto.getNodes() != null) {

                List<String> leafVids = new ArrayList<>();
                List<String> containerVids = new ArrayList<>();

                // The single nodes map is wrapped in a one-element list so it can go through the
                // same extraction as the list of assigned inventories.
                NodeUtils.extractVidsInUsed(leafVids, containerVids, new ArrayList<Map>() {{
                    //noinspection unchecked
                    add(iDto.getNodes());
                }});

                // Only the VID lists extracted from these inventories are used in the comparisons
                // below.
                List<Map> assignedInventories = multitenancyFencingService.getAssignedInventories(tenantId, false, null);
                List<String> leafVidsFromOthers = new ArrayList<>(),
                        containerVidsFromOthers = new ArrayList<>();
                NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, assignedInventories);

                // Container VIDs are checked first, and the leaf check only runs if no container
                // clash was found, so a container match wins. For example, containers [a, b]
                // against assigned containers [b] store b.
                if (!containerVids.isEmpty() && !containerVidsFromOthers.isEmpty()) {
                    for (String vid : containerVids) {
                        if (containerVidsFromOthers.contains(vid)) {
                            haveAssignedInv = true;
                            assignedVid = vid;
                            break;
                        }
                    }
                }

                if (!haveAssignedInv && !leafVids.isEmpty() && !leafVidsFromOthers.isEmpty()) {
                    for (String vid : leafVids) {
                        if (leafVidsFromOthers.contains(vid)) {
                            haveAssignedInv = true;
                            assignedVid = vid;
                            break;
                        }
                    }
                }
            }

            BackupRepositoryDto[] brDtos = tenantInfoDto.getRepositories();
            boolean haveAssignedBr = false;
            // backup repository
            if (!haveAssignedInv && brDtos != null && brDtos.length > 0) {
                List<Long> assRepositoryIds = multitenancyFencingService.getOtherTenantAssignedRepositoryIds(tenantId);

                if (!assRepositoryIds.isEmpty()) {
                    // The break only ends the inner loop, so with several matching ids assignedVid
                    // holds the VID found for the last matching id.
                    for (Long arid : assRepositoryIds) {
                        for (BackupRepositoryDto brDto : brDtos) {
                            if (arid.equals(brDto.getId())) {
                                haveAssignedBr = true;
                                assignedVid = brDto.getVid();
                                break;
                            }
                        }
                    }
                }
            }

            if (!assignedVid.isEmpty()) {
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", new Object[] {tenantId, assignedVid});
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", new Object[]{assignedVid});
                }

                // The VID is resolved through the resolver so that the message can show the item
                // name instead of the VID.
                Identifiable assignedItem = InventoryUtils.get(gr, assignedVid);
                if (assignedItem != null) {
                    throw new MultitenancyManagementException(Lang.get("services.mt.tenant.existeditem.save.fail", new Object[]{assignedItem.getName()}));
                }
            }
            return !haveAssignedInv && !haveAssignedBr;
        } catch (Throwable t) {
            // This also catches the exception thrown above and wraps it again, so callers always
            // receive a MultitenancyManagementException.
            throw new MultitenancyManagementException(t);
        }
    }
}
