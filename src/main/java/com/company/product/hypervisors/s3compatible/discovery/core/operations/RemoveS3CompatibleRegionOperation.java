/*
 * Checks whether one region can be dropped from an S3-compatible account without breaking
 * anything. canRun collects the jobs blocked by the region and the backup repositories in its
 * buckets. It answers with a response that names the region and allows removal only when nothing
 * was found. The static getRepositories is also used by the account removal check. All three
 * collaborators come through the constructor.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Checks whether a region may leave an S3-compatible account: only when no blocking job and no
 * backup repository on its buckets depend on it.
 */
@Component
public class RemoveS3CompatibleRegionOperation {

    private final JobService jobService;
    private final S3CompatibleBucketService s3CompatibleBucketService;
    private final GenericResolver gr;

    public OperationCheckResponse canRun(S3CompatibleRegion region) throws HypervisorDiscoveryServiceException {
        try {
            // The job lookup is keyed by the region's inventory id; the account check passes the
            // item itself.
            List<Job> blockingJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(InventoryTypeService.toVid(region),
                    Job.FILTER_TYPE.ALL)).getBlockingJobs();
            List<S3CompatibleBucket> buckets = s3CompatibleBucketService.getByRegion(region);
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs);
            dependentItems.addAll(getRepositories(gr, buckets));
            // For example, one blocking job and no repositories give a list of one, so removal is
            // refused and the job is listed.
            OperationCheckResponse response = new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
            // The checked region travels in the response, so a caller that checks several regions
            // can tell the answers apart.
            response.setCheckedItem(region);
            return response;
        } catch (Throwable t) {
            // Every failure, including lookup errors, reaches callers as
            // HypervisorDiscoveryServiceException.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * The backup repositories kept in any of the buckets.
     */
    static List<BackupRepository> getRepositories(GenericResolver gr, List<S3CompatibleBucket> buckets) {
        // An empty bucket list returns a new empty list without querying, so no attribute query is
        // run with an empty value list.
        return buckets.isEmpty() ? new ArrayList<>() : gr.getMultipleByAttribute(BackupRepository.class, null, "s3CompatibleBucket", buckets);
    }

    public RemoveS3CompatibleRegionOperation(JobService jobService, S3CompatibleBucketService s3CompatibleBucketService, GenericResolver gr) {
        this.jobService = jobService;
        this.s3CompatibleBucketService = s3CompatibleBucketService;
        this.gr = gr;
    }
}
