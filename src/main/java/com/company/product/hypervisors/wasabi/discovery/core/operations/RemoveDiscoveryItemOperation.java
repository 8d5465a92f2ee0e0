/*
 * Removes Wasabi discovery items. canRun collects the blocking jobs for the item and the backup
 * repositories built on its buckets, and allows removal only when that list is empty.
 * removeDiscoveryItemContents deletes the item's stored regions; the refresh operation also calls
 * it to clean up after a failed add.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiBucketService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiRegionService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("WasabiRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<WasabiDiscoveryItem>
{

	// --- Fields ---------------------------------------------------------------------------------------------------------------------------------

	@Autowired
	private WasabiRegionService wasabiRegionService;
	@Autowired
	private WasabiBucketService wasabiBucketService;
	@Autowired
	private BackupRepositoryService backupRepositoryService;

	// --- Operations -----------------------------------------------------------------------------------------------------------------------------

	@Override
	public OperationCheckResponse canRun( DiscoveryItem di ) throws HypervisorDiscoveryServiceException
	{
		try {
			// Dependent jobs are queried with the ALL filter, but only the blocking ones count
			// toward the result.
			GetDependentJobsResponse response = jobService.getDependentJobs( GetDependentJobsRequest.create( di, Job.FILTER_TYPE.ALL ) );
			List<Job> blockingJobs = response.getBlockingJobs();
			// The cast expects a Wasabi item; any other type fails here and is wrapped like every
			// other failure below.
			List<WasabiBucket> buckets = wasabiBucketService.getByDiscoveryItem( (WasabiDiscoveryItem)di );
			List<BackupRepository> backupRepositories = backupRepositoryService.getByWasabiBuckets( buckets );

			// Capacity covers only the jobs; the list grows when repositories are added.
			List<Identifiable> dependentItems = new ArrayList<>( blockingJobs.size() );
			dependentItems.addAll( blockingJobs );
			dependentItems.addAll( backupRepositories );

			// Removal is allowed only when no blocking job and no backup repository depends on the
			// item; the second argument is passed as null.
			return new OperationCheckResponse( dependentItems, null, dependentItems.isEmpty() );
		}
		catch( Throwable t ) {
			// Every failure, including runtime errors, reaches the caller as a
			// HypervisorDiscoveryServiceException.
			throw new HypervisorDiscoveryServiceException( t );
		}
	}

	@Override
	protected void removeDiscoveryItemContents( WasabiDiscoveryItem discoveryItem ) throws HypervisorDiscoveryServiceException
	{
		try {
			// Only regions are removed explicitly here; buckets are not fetched or removed
			// separately.
			List<WasabiRegion> regions = wasabiRegionService.get( discoveryItem );
			gr.remove( regions );
		}
		catch( Throwable t ) {
			throw new HypervisorDiscoveryServiceException( t );
		}
	}

}
