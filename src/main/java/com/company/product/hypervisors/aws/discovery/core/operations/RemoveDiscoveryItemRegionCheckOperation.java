/*
 * Runs the same dependency check as the discovery-item remove operation, but for a single region.
 * It collects jobs that block on the region's VID, transporter hosts tied to the region, and
 * backup repositories built on that region's buckets. The returned response lists these dependents
 * and allows removal only when there are none. It also records the region as the checked item.
 * Nothing is removed here, and every failure is rethrown as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.aws.discovery.core.operations;

import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.AmazonS3Service;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A standalone component rather than a remove operation subclass; it declares its own JobService
 * instead of inheriting one.
 */
@Component("AwsRemoveDiscoveryItemRegionCheckOperation")
public class RemoveDiscoveryItemRegionCheckOperation {

    @Autowired
    private JobService jobService;

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    @Autowired
    private AmazonS3Service amazonS3Service;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Unlike the item-level check, jobs are looked up by the region's VID from
     * InventoryTypeService.toVid rather than by the object itself.
     */
    public OperationCheckResponse run(Region region) throws HypervisorDiscoveryServiceException {
        try {
            // Find out which jobs depend on the given inventory object.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(InventoryTypeService.toVid(region), Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();

            // Find out which transporters depend on this region.
            List<TransporterHost> transporterHosts = awsTransporterHostService.getTransportersByRegion( region );
            // Only buckets belonging to this region are considered, so repositories on buckets in
            // other regions of the same item do not block it.
            List<Bucket> buckets = amazonS3Service.getByRegion(region);
            List<BackupRepository> backupRepositories = backupRepositoryService.getByBuckets(buckets);

            List<Identifiable> dependentItems = new ArrayList<>( blockingJobs.size() + transporterHosts.size() );
            dependentItems.addAll( blockingJobs );
            dependentItems.addAll( transporterHosts );
            dependentItems.addAll(backupRepositories);
            // For example, no jobs, one transporter host and no repositories give a list of one
            // dependent and a false flag.
            OperationCheckResponse operationCheckResponse = new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
            // Attaching the region lets the caller tell which region a response belongs to when
            // several regions are checked; the item-level check does not set this.
            operationCheckResponse.setCheckedItem(region);
            return operationCheckResponse;
        } catch (Throwable t) {
            // Catching Throwable folds unchecked exceptions and Errors into the one checked
            // exception the signature declares.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
