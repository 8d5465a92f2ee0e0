/*
 * Links physical machines to global search by building the SQL text for protected and unprotected
 * item searches and answering detail requests for a found item. A detail request decodes the
 * item's vid into a type name and a numeric id. Only the PM type gets a filled response, built
 * from the stored PhysicalMachine and the jobs that use it as source or target. Replica detail
 * returns an empty response, and failures in the detail methods are rethrown as
 * GlobalSearchServiceException.
 */
package com.company.product.hypervisors.physical.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.physical.globalsearch.dto.item.vm.PmInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.globalsearch.facade.query.search.protecteditem.GlobalSearchPhysicalProtectedItemQuery;
import com.company.product.hypervisors.physical.globalsearch.facade.query.search.unprotecteditem.GlobalSearchPhysicalUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchPhysicalIntegration implements GlobalSearchHypervisorIntegration {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        try {
            return new ReplicaDetailResponse();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
        try {
            // fromVid splits the vid into a type name and an entity id; the type name is then
            // converted to a PHYSICAL_TYPE constant for the switch.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.PHYSICAL_TYPE physicalType = DtoHelperService.convertTo(ApiConstants.PHYSICAL_TYPE.class, pair.getOne());
            // Only PM has a detail view; any other physical type gets an empty response rather
            // than an error.
            switch (physicalType) {
                case PM:
                    return getPmDetail(pair.getTwo());
                default:
                    return new ProtectedItemDetailResponse();
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public List<String> buildProtectedItemQuery(String searchText){
        return new GlobalSearchPhysicalProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new GlobalSearchPhysicalUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText){
        return null;
    }

    @Override
    public void updateSubTypeItem(ItemDto item){

    }

    @Override
    public String getSubTypeString(Object subType) {
        // The integer is used as an ordinal into PhysicalMachine.TYPE: 0 yields the name of the
        // first constant, an integer outside the constant range throws
        // ArrayIndexOutOfBoundsException, and non-Integer values give null.
        if (subType instanceof Integer)
            return PhysicalMachine.TYPE.values()[(int) subType].toString();
        return null;
    }

    private ProtectedItemDetailResponse getPmDetail(Long id) throws GlobalSearchServiceException {
        try {
            // The machine is loaded by id and its vid rebuilt so that jobs can be matched against
            // it.
            PhysicalMachine pm = gr.get(PhysicalMachine.class, id);
            String vid = InventoryTypeService.toVid(pm);
            List<JobItemDto> jobs= globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            // The host name comes from the discovery item linked to the machine, and the size is
            // its capacity in KB.
            PmInfoDto pmInfo = new PmInfoDto().
                    setHostName(pm.getDiscoveryItem().getHost()).
                    setName(pm.getName()).
                    setOsName(pm.getOsName()).
                    setOsVersion(pm.getOsVersion()).
                    setNetworks(pm.getNetworks()).
                    setSize(pm.getCapacityKb());
            return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(pmInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
