/*
 * Supplies Nutanix-specific answers to the global search facade: detail panels for replicas and
 * protected items, and SQL text for the protected, unprotected and replica search categories.
 * Detail lookups resolve an entity by numeric id through GenericResolver, fetch the jobs that use
 * its VID as source or target, and copy inventory fields into DTOs. A protected-item request
 * arrives as a VID, which is split into a type and an id and routed to the VM builder or the
 * container builder. Each detail method wraps any throwable in GlobalSearchServiceException, so
 * failures from the private builders are wrapped a second time by getProtectedItemDetail.
 */
package com.company.product.hypervisors.nutanix.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.nutanix.globalsearch.dto.replica.ReplicaNutanixInfoDto;
import com.company.product.api.hypervisors.nutanix.globalsearch.dto.vm.VmInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ClusterService;
import com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.protecteditem.GlobalSearchNutanixProtectedItemQuery;
import com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.replica.GlobalSearchNutanixReplicaQuery;
import com.company.product.hypervisors.nutanix.globalsearch.facade.query.search.unprotecteditem.GlobalSearchNutanixUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.integration.replica.GlobalSearchReplicaService;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchNutanixIntegration implements GlobalSearchHypervisorIntegration {

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Autowired
    private ClusterService clusterService;


    /**
     * The id is a VM id, and the VM must have a cluster and a last savepoint because both are
     * dereferenced; a missing one raises an exception that is wrapped below.
     */
    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        try {
            VirtualMachine vm = genericResolver.get(VirtualMachine.class, id);
            // Jobs are keyed by the VM's VID, the same string format that getProtectedItemDetail
            // splits with fromVid.
            List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
            // poweredOn is true only for POWER_STATE.ON; any other state, including null, gives
            // false.
            ReplicaInfoDto replicaInfo = new ReplicaNutanixInfoDto()
                .setName(vm.getName())
                .setCluster(vm.getCluster().getName())
                .setStorages(vm.getStorages())
                .setNetworks(vm.getNetworks())
                .setSize(vm.getCapacityKb())
                .setSavePointCount(vm.getSavepoints().size())
                .setLastCreatedSavePoint(vm.getLastSavepoint().getCreated())
                .setJobCount(jobs.size())
                .setPoweredOn(vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON)
                ;
            return new ReplicaDetailResponse()
                .setJobs(jobs)
                .setReplicaInfo(replicaInfo)
                ;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
        try {
            // getOne holds the type string, which is converted to NUTANIX_TYPE, and getTwo holds
            // the numeric entity id.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.NUTANIX_TYPE nutanixType = DtoHelperService.convertTo(ApiConstants.NUTANIX_TYPE.class, pair.getOne());
            // Only NUTANIX_VM gets the VM panel; every other type goes to getContainerDetail,
            // which accepts only clusters and rejects the rest.
            switch (nutanixType){
                case NUTANIX_VM:
                    return getNutanixVmDetail(pair.getTwo());
                default:
                    return getContainerDetail(pair.getTwo(), nutanixType);
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Each call builds a new query object, and the returned SQL strings embed the search text
     * handling of that category.
     */
    @Override
    public List<String> buildProtectedItemQuery(String searchText) {
        return new GlobalSearchNutanixProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new GlobalSearchNutanixUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText) {
        return new GlobalSearchNutanixReplicaQuery().buildSqlQueries(searchText);
    }

    /**
     * No subtype label is produced for Nutanix items; any input yields null.
     */
    @Override
    public String getSubTypeString(Object subType) {
        return null;
    }

    /**
     * The protected-VM panel carries only storages, networks, cluster name and size; unlike the
     * replica view it reads no savepoints, but it still requires a cluster.
     */
    private ProtectedItemDetailResponse getNutanixVmDetail(Long id) throws GlobalSearchServiceException {
        try {
            VirtualMachine vm = genericResolver.get(VirtualMachine.class, id);
            List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
            VmInfoDto vmInfo = new VmInfoDto()
                .setStorages(vm.getStorages())
                .setNetworks(vm.getNetworks())
                .setCluster(vm.getCluster().getName())
                .setSize(vm.getCapacityKb())
                ;
            return new ProtectedItemDetailResponse()
                .setJobs(jobs)
                .setItemInfo(vmInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Only clusters are handled. The parent name is filled in only when a parent exists, and
     * children holds the descendant count from ClusterService rather than a list.
     */
    private ProtectedItemDetailResponse getContainerDetail(Long id, ApiConstants.NUTANIX_TYPE nutanixType) throws GlobalSearchServiceException {
        try {
            ProtectedItemDetailResponse detailResponse = new ProtectedItemDetailResponse();
            ContainerInfoDto containerInfo = new ContainerInfoDto();
            switch (nutanixType) {
                case NUTANIX_CLUSTER:
                    NutanixCluster nutanixCluster = genericResolver.get(NutanixCluster.class, id);
                    String vid = InventoryTypeService.toVid(nutanixCluster);
                    if (nutanixCluster.getParent() != null) {
                        // The parent is read through the Identifiable cast; a parent of another
                        // type raises ClassCastException, which is wrapped below.
                        containerInfo.setParent(((Identifiable) nutanixCluster.getParent()).getName());
                    }
                    containerInfo.setChildren(clusterService.countDescendants(nutanixCluster));
                    List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
                    detailResponse.setJobs(jobs);
                    detailResponse.setItemInfo(containerInfo);
                    break;
                default:
                    // Any non-cluster type ends here, and callers see it only as a
                    // GlobalSearchServiceException.
                    throw new FeatureNotSupportedException();
            }
            return detailResponse;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Intentionally empty: Nutanix items passed in are left unchanged.
     */
    @Override
    public void updateSubTypeItem(ItemDto itemDto) {

    }
}
