/*
 * Serves AWS data to global search. It builds the SQL query lists for protected items, unprotected
 * items and replicas by delegating to per-category query classes. It also assembles detail
 * responses for a replica (an AMI) and for a protected item (an EC2 instance or a region).
 * Entities are loaded through the generic resolver by numeric ID, converted to a vid, and that vid
 * is used to fetch the jobs that use the item as a source or target. Each public detail method
 * wraps any failure in a GlobalSearchServiceException.
 */
package com.company.product.hypervisors.aws.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.globalsearch.dto.item.instance.InstanceInfoDto;
import com.company.product.api.hypervisors.aws.globalsearch.dto.replica.ReplicaAwsInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.globalsearch.facade.query.search.protecteditem.GlobalSearchAwsProtectedItemQuery;
import com.company.product.hypervisors.aws.globalsearch.facade.query.search.replica.GlobalSearchAwsReplicaQuery;
import com.company.product.hypervisors.aws.globalsearch.facade.query.search.unprotecteditem.GlobalSearchAwsUnProtectedItemQuery;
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
public class GlobalSearchAwsIntegration implements GlobalSearchHypervisorIntegration
{
    @Autowired
    private GenericResolver gr;

    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    @Autowired
    private RegionService regionService;

    /**
     * Treats the ID as an AMI key and combines the AMI's own fields with the count of jobs that
     * reference its vid.
     */
    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException
    {
        try
        {
            Ami ami = gr.get(Ami.class, id);
            String vid = InventoryTypeService.toVid(ami);
            List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(vid);
            // The savepoint count comes from the AMI's full savepoint collection. The last-created
            // time comes from its last savepoint, so both depend on the AMI having savepoints
            // loaded.
            ReplicaInfoDto replicaInfo = new ReplicaAwsInfoDto()            // instantiate a subtype specific replica info
                .setName(ami.getName())
                .setRegion(ami.getRegion().getName())
                .setSavePointCount(ami.getSavepoints().size())
                .setLastCreatedSavePoint(ami.getLastSavepoint().getCreated())
                .setJobCount(jobs.size())
                .setPoweredOn(ami.getPowerState() == VmSummaryProvider.POWER_STATE.ON);

            return new ReplicaDetailResponse()
                .setJobs(jobs)
                .setReplicaInfo(replicaInfo);
        }
        catch (Throwable t)
        {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The vid is split into a type string and a numeric ID. The type string is mapped to AWS_TYPE,
     * and the ID is routed to the instance or container builder. Because both builders already
     * wrap their own failures, an error there arrives wrapped a second time by this catch.
     */
    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException
    {
        try
        {
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.AWS_TYPE awsType = DtoHelperService.convertTo(ApiConstants.AWS_TYPE.class, pair.getOne());
            switch (awsType)
            {
                case AWS_EC2INSTANCE: return getInstanceDetail(pair.getTwo());
                // Every non-instance type goes to the container path, which currently accepts only
                // regions.
                default: return getContainerDetail(pair.getTwo(), awsType);
            }
        }
        catch (Throwable t)
        {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public List<String> buildProtectedItemQuery(String searchText)
    {
        return new GlobalSearchAwsProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText)
    {
        return new GlobalSearchAwsUnProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText)
    {
        return new GlobalSearchAwsReplicaQuery().buildSqlQueries(searchText);
    }

    /**
     * AWS items have no subtype text, so this always returns null.
     */
    @Override
    public String getSubTypeString(Object subType)
    {
        return null;
    }

    @Override
    public void updateSubTypeItem(ItemDto item)
    {
        // nothing to do here
    }

    /**
     * Builds the instance card from the account name, which is resolved by vid through the
     * discovery service, and from the region name, instance type and capacity in KB. Jobs are
     * looked up by the same vid.
     */
    private ProtectedItemDetailResponse getInstanceDetail(Long id) throws GlobalSearchServiceException
    {
        try
        {
            Ec2Instance instance = gr.get(Ec2Instance.class, id);
            String vid = InventoryTypeService.toVid(instance);
            List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            InstanceInfoDto instanceInfo = new InstanceInfoDto()
                .setAccount(awsDiscoveryService.getAwsAccountName(vid))
                .setRegion(instance.getRegion().getName())
                .setType(instance.getInstanceType())
                .setSize(instance.getCapacityKb());

            return new ProtectedItemDetailResponse()
                .setJobs(jobs)
                .setItemInfo(instanceInfo);
        }
        catch (Throwable t)
        {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Only AWS_REGION is handled. Any other type throws FeatureNotSupportedException, which the
     * catch below turns into a GlobalSearchServiceException.
     */
    private ProtectedItemDetailResponse getContainerDetail(Long id, ApiConstants.AWS_TYPE awsType) throws GlobalSearchServiceException
    {
        try
        {
            ProtectedItemDetailResponse detailResponse = new ProtectedItemDetailResponse();
            ContainerInfoDto containerInfo = new ContainerInfoDto();

            switch(awsType)
            {
                case AWS_REGION:
                    Region region = gr.get(Region.class, id);
                    String vid = InventoryTypeService.toVid(region);

                    // A top-level region has no parent, so the parent name stays unset instead of
                    // failing on a null cast.
                    if (region.getParent() != null)
                        containerInfo.setParent(((Identifiable) region.getParent()).getName());

                    // The children value is the number of descendants that the region service
                    // counts under this region, not just the direct children.
                    containerInfo.setChildren(regionService.countDescendants(region));
                    List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

                    return detailResponse
                        .setJobs(jobs)
                        .setItemInfo(containerInfo);
                default:
                    throw new FeatureNotSupportedException();
            }
        }
        catch (Throwable t)
        {
            throw new GlobalSearchServiceException(t);
        }
    }
}
