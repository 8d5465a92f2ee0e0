/*
 * Decides whether an AWS discovery item may be removed and, once removal goes ahead, hands
 * everything it owns to gr.remove. canRun gathers three kinds of dependents: blocking jobs,
 * transporter hosts tied to the item, and backup repositories built on the item's S3 buckets. It
 * reports removal as possible only when that combined list is empty. removeDiscoveryItemContents
 * walks each region of the item and works from the leaves upward: per-instance volumes and network
 * interfaces first, then regional records and network mappings, and last the buckets and the
 * regions themselves. Any failure on either path is rethrown as
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.AvailabilityZoneService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.KeyPairService;
import com.company.product.hypervisors.aws.discovery.core.services.NetworkInterfaceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.discovery.core.services.SecurityGroupService;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.services.TagService;
import com.company.product.hypervisors.aws.discovery.core.services.VolumeService;
import com.company.product.hypervisors.aws.discovery.core.services.VpcService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Because the type parameter is AwsDiscoveryItem, the overridden remove hook receives the AWS item
 * directly. canRun still takes the general DiscoveryItem and has to cast it.
 */
@Component("AwsRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<AwsDiscoveryItem> {

    @Autowired
    private RegionService regionService;

    @Autowired
    private VpcService vpcService;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    private VolumeService volumeService;

    @Autowired
    private NetworkInterfaceService networkInterfaceService;

    @Autowired
    private SubnetService subnetService;

    @Autowired
    private AvailabilityZoneService availabilityZoneService;

    @Autowired
    private SecurityGroupService securityGroupService;

    @Autowired
    private KeyPairService keyPairService;

    @Autowired
    private AmiService amiService;

    /**
     * Used only by canRun, to find transporter hosts that belong to the discovery item.
     */
    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    /**
     * Used to drop network mappings keyed by subnet VIDs before the subnets themselves are
     * removed.
     */
    @Autowired
    private NetworkMappingService networkMappingService;
    
    @Autowired
    private TagService tagService;
    
    /**
     * Serves both paths: canRun uses it to find buckets for the repository check, and the remove
     * hook uses it to collect buckets for removal.
     */
    @Autowired
    private AmazonS3Service amazonS3Service;
    
    /**
     * Maps the item's buckets to backup repositories, which then count as dependents in canRun.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Casting di to AwsDiscoveryItem requires the caller to pass an AWS item. Any other type
     * raises ClassCastException, which the catch below wraps like every other failure.
     */
    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // jobService is not declared in this class, so it comes from the superclass.
            // FILTER_TYPE.ALL asks for every dependent job, and only the blocking ones from the
            // response are kept.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();

            List<TransporterHost> transporterHosts = awsTransporterHostService.getTransportersByDi((AwsDiscoveryItem) di);
            // Buckets are collected across all regions of the item, and only repositories built on
            // those buckets are treated as dependents.
            List<Bucket> buckets = amazonS3Service.getByDiscoveryItem( (AwsDiscoveryItem) di);
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBuckets(buckets);

            List<Identifiable> dependentItems = new ArrayList<>( blockingJobs.size() + transporterHosts.size() );
            // Dependents are listed as jobs first, then transporter hosts, then repositories.
            dependentItems.addAll( blockingJobs );
            dependentItems.addAll( transporterHosts );
            dependentItems.addAll(backupRepositories);

            // The third argument is true only when no dependent of any kind was found. For
            // example, one blocking job with no hosts or repositories gives a list of one and
            // false.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            // Catching Throwable also wraps unchecked exceptions and Errors, so callers only ever
            // see this one checked type.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Inside each region, children are passed to gr.remove before the records that hold them: an
     * instance's volumes and interfaces before the instance, and subnets before their VPCs.
     */
    @Override
    protected void removeDiscoveryItemContents(AwsDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<Region> regions = regionService.get(discoveryItem);
            for(Region region : regions){
                List<Ec2Instance> ec2Instances = ec2InstanceService.getByRegion(region);
                for(Ec2Instance ec2Instance : ec2Instances){
                    // Volumes and network interfaces are collected inside the instance loop
                    // because their services look them up by instance, not by region.
                    gr.remove(volumeService.getByEc2Instance(ec2Instance));
                    gr.remove(networkInterfaceService.getByEc2Instance(ec2Instance));
                }
                gr.remove(ec2Instances);
                gr.remove(securityGroupService.getByRegion(region));
                gr.remove(availabilityZoneService.getByRegion(region));
                List<Vpc> vpcs = vpcService.getByRegion(region);
                // Subnets are fetched in one call for the whole list of the region's VPCs.
                List<Subnet> subnetList = subnetService.getByVpc(vpcs);
                // Mappings are removed by the subnets' VIDs before the subnets go, so no mapping
                // is left referring to a removed subnet.
                networkMappingService.removeAllByNetworkVid(InventoryTypeService.toVid(subnetList));
                gr.remove(subnetList);
                gr.remove(vpcs);
                gr.remove(keyPairService.getByRegion(region));
                gr.remove(amiService.getByRegion(region));
                gr.remove(tagService.getByRegion(region));
            }
            // Buckets are found through the item's regions, so this lookup has to run before the
            // regions are removed on the next line.
            gr.remove(amazonS3Service.getByDiscoveryItem(discoveryItem));
            gr.remove(regions);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
