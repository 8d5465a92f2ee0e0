/*
 * Decides whether an S3-compatible account may be removed and deletes its stored contents. canRun
 * combines the blocking jobs with the backup repositories on the account's buckets into one list.
 * The response allows removal exactly when that list is empty. removeDiscoveryItemContents is also
 * called by the refresh operation when a first discovery fails.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.operations;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleRegionService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes an S3-compatible account. Removal is allowed only when no blocking job and no backup
 * repository on its buckets depend on it; its buckets and regions go with it.
 */
@Component
public class RemoveS3CompatibleDiscoveryItemOperation extends AbstractRemoveOperation<S3CompatibleDiscoveryItem> {

    @Autowired
    private S3CompatibleRegionService s3CompatibleRegionService;

    @Autowired
    private S3CompatibleBucketService s3CompatibleBucketService;

    @Override
    public OperationCheckResponse canRun(DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Blocking jobs are taken from the dependent jobs of the account, with
            // FILTER_TYPE.ALL.
            List<Job> blockingJobs = jobService.getDependentJobs(GetDependentJobsRequest.create(di, Job.FILTER_TYPE.ALL)).getBlockingJobs();
            List<S3CompatibleBucket> buckets = s3CompatibleBucketService.getByDiscoveryItem((S3CompatibleDiscoveryItem) di);
            List<Identifiable> dependentItems = new ArrayList<>(blockingJobs);
            // The same repository lookup as the region check, applied to every bucket of the
            // account.
            dependentItems.addAll(RemoveS3CompatibleRegionOperation.getRepositories(gr, buckets));
            // The dependent items are returned so they can be shown; any one of them makes the
            // result not runnable.
            return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    @Override
    protected void removeDiscoveryItemContents(S3CompatibleDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            List<S3CompatibleRegion> regions = s3CompatibleRegionService.get(discoveryItem);
            for (S3CompatibleRegion region : regions) {
                gr.remove(s3CompatibleBucketService.getByRegion(region));
            }
            gr.remove(regions);
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
