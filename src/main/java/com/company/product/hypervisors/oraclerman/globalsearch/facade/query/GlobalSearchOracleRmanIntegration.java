/*
 * Connects Oracle RMAN databases to global search. It supplies the protected and unprotected SQL
 * query lists by creating a fresh query object per call, and it builds the detail view for one
 * protected item. getProtectedItemDetail splits the vid into a type string and a numeric id and
 * converts the type to ORACLERMAN_TYPE. For a database, getDatabaseDetail loads the entity through
 * GenericResolver, collects the jobs that use its vid as source or target, and copies host, name,
 * version and capacity into a DatabaseInfoDto. Every failure on the detail path is rethrown as
 * GlobalSearchServiceException.
 */
package com.company.product.hypervisors.oraclerman.globalsearch.facade.query;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.oraclerman.globalsearch.dto.item.database.DatabaseInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.globalsearch.facade.query.search.protecteditem.GlobalSearchOracleRmanProtectedItemQuery;
import com.company.product.hypervisors.oraclerman.globalsearch.facade.query.search.unprotecteditem.GlobalSearchOracleRmanUnprotectedItemQuery;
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
public class GlobalSearchOracleRmanIntegration implements GlobalSearchHypervisorIntegration {
    /**
     * Loads the OracleRmanDatabase entity by the numeric id taken from the vid.
     */
    @Autowired
    private GenericResolver genericResolver;
    /**
     * Supplies the job list shown with a protected database's detail.
     */
    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Override
    public void updateSubTypeItem(ItemDto item) {

    }

    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        try {
            return new ReplicaDetailResponse();
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid)
            throws GlobalSearchServiceException {
        try {
            // The pair's first element is the type string, converted to the enum next; its second
            // element is the numeric id passed to getDatabaseDetail.
            Pair<String, Long> vidPair = InventoryTypeService.fromVid(vid);
            ApiConstants.ORACLERMAN_TYPE inventoryType = DtoHelperService
                    .convertTo(ApiConstants.ORACLERMAN_TYPE.class, vidPair.getOne());
            // Only database vids get details; any other type yields a freshly constructed response
            // rather than an error.
            switch (inventoryType) {
                case ORACLE_RMAN_DATABASE:
                    return getDatabaseDetail(vidPair.getTwo());
                default:
                    return new ProtectedItemDetailResponse();
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public List<String> buildProtectedItemQuery(String searchText) {
        // Each call builds a new query object, and that object returns the SQL strings for this
        // search text.
        return new GlobalSearchOracleRmanProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new GlobalSearchOracleRmanUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText) {
        return null;
    }

    @Override
    public String getSubTypeString(Object subType) {
        return null;
    }

    private ProtectedItemDetailResponse getDatabaseDetail(Long id) throws GlobalSearchServiceException {
        try {
            OracleRmanDatabase oracleRmanDatabase = genericResolver
                    .get(OracleRmanDatabase.class, id);
            // The vid is rebuilt from the loaded entity, not taken from the caller, before it is
            // used to find jobs that reference this database as source or target.
            String vid = InventoryTypeService.toVid(oracleRmanDatabase);
            List<JobItemDto> jobs = globalSearchProtectedItemService
                    .getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            DatabaseInfoDto databaseInfoDto = new DatabaseInfoDto()
                    .setHostName(oracleRmanDatabase.getDiscoveryItem().getHost())
                    .setName(oracleRmanDatabase.getName()).setVersion(oracleRmanDatabase.getVersion())
                    .setSize(oracleRmanDatabase.getCapacityKb());
            return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(databaseInfoDto);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
