/*
 * Checks whether a single Wasabi region can be removed. It collects blocking jobs that depend on
 * the region and backup repositories built on its buckets. It reports removal as allowed only when
 * that list is empty, and tags the response with the region so callers can tell which region was
 * checked.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiBucketService;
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

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("WasabiRemoveDiscoveryItemRegionCheckOperation")
public class RemoveDiscoveryItemRegionCheckOperation
{

	// --- Fields ---------------------------------------------------------------------------------------------------------------------------------

	@Autowired
	private JobService jobService;
	@Autowired
	private WasabiBucketService wasabiBucketService;
	@Autowired
	private BackupRepositoryService backupRepositoryService;

	// --- Operations -----------------------------------------------------------------------------------------------------------------------------

	public OperationCheckResponse run( WasabiRegion region ) throws HypervisorDiscoveryServiceException
	{
		try {
			// The job lookup takes the region's inventory id from InventoryTypeService.toVid
			// rather than the region object.
			GetDependentJobsResponse response = jobService.getDependentJobs( GetDependentJobsRequest.create( InventoryTypeService.toVid( region ),
					Job.FILTER_TYPE.ALL ) );
			List<Job> blockingJobs = response.getBlockingJobs();
			// Only this region's buckets are checked, so repositories on buckets in other regions
			// do not block it.
			List<WasabiBucket> buckets = wasabiBucketService.getByRegion( region );
			List<BackupRepository> backupRepositories = backupRepositoryService.getByWasabiBuckets( buckets );

			List<Identifiable> dependentItems = new ArrayList<>( blockingJobs.size() );
			dependentItems.addAll( blockingJobs );
			dependentItems.addAll( backupRepositories );

			// True only when neither a blocking job nor a backup repository was found; the second
			// argument is null.
			OperationCheckResponse operationCheckResponse = new OperationCheckResponse( dependentItems, null, dependentItems.isEmpty() );
			operationCheckResponse.setCheckedItem( region );
			return operationCheckResponse;
		}
		catch( Throwable t ) {
			// Any failure, including runtime errors, is wrapped in a
			// HypervisorDiscoveryServiceException.
			throw new HypervisorDiscoveryServiceException( t );
		}
	}

}
