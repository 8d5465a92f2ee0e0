/*
 * A Spring service that creates, renames, checks and deletes transporter pools through
 * GenericResolver. It uses JobService to find the jobs that block a removal and TransporterService
 * to read and reassign pool members. Each public method except load and canAddMore wraps any
 * Throwable in TransporterPoolServiceException. canRemove and canSave only build reports and write
 * nothing.
 */
package com.company.product.services.transporterPool.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.call.CreateTransporterPoolRequest;
import com.company.product.services.transporterPool.core.call.UpdateTransporterPoolRequest;
import com.company.product.services.transporterPool.core.model.TransporterPool;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransporterPoolService {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private JobService jobService;

	@Autowired
	private TransporterService transporterService;

	public TransporterPool create(CreateTransporterPoolRequest request) throws TransporterPoolServiceException {
		try {
			TransporterPool transporterPool = new TransporterPool()
					.setName( request.getName() )
					.setDescription( request.getDescription() );
			gr.save(transporterPool);
			return transporterPool;
		}catch (Throwable t){
			throw new TransporterPoolServiceException(t);
		}
	}

	public TransporterPool update(UpdateTransporterPoolRequest request) throws TransporterPoolServiceException {
		try{
			// Only the name and description are changed. The other fields of the loaded pool keep
			// their stored values.
			TransporterPool transporterPool = gr.get(TransporterPool.class, request.getId())
					.setName(request.getName())
					.setDescription(request.getDescription());
			gr.save(transporterPool);
			return transporterPool;
		}catch (Throwable t){
			throw new TransporterPoolServiceException(t);
		}
	}

	public OperationCheckResponse canRemove(TransporterPool transporterPool) throws TransporterPoolServiceException {
		try {
			// Any blocking job returned for the ALL filter type blocks removal, and canProceed is
			// true only when that list is empty.
			GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(transporterPool, Job.FILTER_TYPE.ALL));
			List<Identifiable> blockingItems = new ArrayList<>(response.getBlockingJobs());

			return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
		}catch (Throwable t){
			throw new TransporterPoolServiceException(t);
		}
	}

	/**
	 * Checks only the transporters that would leave the pool, not the ones being added. For
	 * example, with current members [1,2,3] and the new list [2,4], it checks 1 and 3. The result
	 * holds one response per leaving transporter that cannot go, so an empty list means nothing
	 * blocks the save.
	 */
	public List<OperationCheckResponse> canSave(Long transporterPoolId, List<Long> newTransportersInThePool) throws TransporterPoolServiceException {
		List<OperationCheckResponse> responseList = new ArrayList<>();
		try{
			TransporterPool currentTransporter = this.load(transporterPoolId);
			List<TransporterHost> currentTransporters = transporterService.getTransportersByTransporterPool(currentTransporter);
			List<Long> currentTransportersId = currentTransporters.stream().map(TransporterHost::getId).collect(Collectors.toList());
			for (Long id : currentTransportersId) {
				// contains compares with Long.equals, so ids match by value.
				if( !newTransportersInThePool.contains(id )){
					OperationCheckResponse response = canRemoveTransporterFromPool(id);
					if( !response.isCanProceed() ){
						responseList.add(response);
					}
				}
			}
		}catch (Throwable t){
			throw new TransporterPoolServiceException(t);
		}
		return responseList;
	}

	private OperationCheckResponse canRemoveTransporterFromPool(Long id) throws TransporterPoolServiceException {
		try{
			TransporterHost transporterHost = gr.get(TransporterHost.class, id);
			GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(transporterHost, Job.FILTER_TYPE.ALL));
			List<Job> blockingJobs = response.getBlockingJobs();
			// Keeps only blocking jobs whose options name a pool, so jobs without a pool do not
			// stop the transporter from leaving. This changes the list held by the response in
			// place.
			blockingJobs.removeIf(blockingJob -> blockingJob.getJobOptions().getTransporterPool() == null);
			List<Identifiable> dependentItems = new ArrayList<>(blockingJobs.size()+1);
			dependentItems.addAll(blockingJobs);
			OperationCheckResponse operationCheckResponse = new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
			// Tags the response with the transporter, so the caller can tell which member each
			// failure refers to.
			operationCheckResponse.setCheckedItem(transporterHost);
			return operationCheckResponse;
		}catch (Throwable t){
			throw new TransporterPoolServiceException(t);
		}
	}

	public void remove(TransporterPool transporterPool) throws TransporterPoolServiceException {
		try{
			// The members are reassigned before the pool row is deleted. Both calls are in one
			// try, so a failure in remove is wrapped after the reassignment has already run.
			transporterService.reassignTransportersFromPool(transporterPool);
			gr.remove(transporterPool);
		}catch (Throwable t){
			throw new TransporterPoolServiceException(t);
		}
	}

	/**
	 * A null id returns null without a query. This method does not wrap exceptions.
	 */
	public TransporterPool load(Long id){
		if( null == id ){
			return null;
		}
		return gr.get(TransporterPool.class, id);
	}

	public TransporterPool loadByName(String name) throws TransporterPoolServiceException {
		try{
			if( null == name || name.isEmpty() ){
				return null;
			}
			// An empty name is treated like null and skips the query. Otherwise the pool whose
			// name attribute matches exactly is returned.
			return gr.getSingleByAttribute(TransporterPool.class, null, "name", name);
		}catch (Throwable t){
			throw new TransporterPoolServiceException(t);
		}

	}

	/**
	 * Uses a strict less-than. With a maximum of 5, a count of 4 gives true and a count of 5 gives
	 * false. A null argument throws NullPointerException when it is unboxed.
	 */
	public boolean canAddMore(final Integer maxTransporterPool, final Integer currentCount) {
		return currentCount < maxTransporterPool;
	}

	public void assertCanAddMore(final Integer maxTransporterPool, final Integer currentCount) throws TransporterPoolServiceException {
		if(!canAddMore(maxTransporterPool, currentCount)){
			// The message is looked up by key through Lang.
			throw new TransporterPoolServiceException(Lang.get("common.action.not.maxTransporterPool"));
		}
	}

}
