/*
 * Spring service that creates, edits, checks and deletes tape media pools through the shared
 * resolver, and wraps each failure in TapeMediaPoolServiceException. Create and update build the
 * entity from a request and stamp it with the current datetime. Update then moves the pool's
 * offline cartridges to its new default offline location. canRemove gathers the cartridges,
 * drives, libraries and target jobs tied to a pool, while remove deletes it without repeating that
 * check.
 */
package com.company.product.services.tape.pool.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.call.CreateTapeMediaPoolRequest;
import com.company.product.services.tape.pool.core.call.UpdateTapeMediaPoolRequest;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.logging.Alerter;

import static com.company.product.utils.DatetimeUtils.getCurrentDatetime;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TapeMediaPoolService {
	/**
	 * Tape-qualified alerter; in this class it only logs incoming create and update requests.
	 */
	@Autowired @Qualifier("AlerterTape")
	protected Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private JobService jobService;
	@Autowired
	private TapeDriveService tapeDriveService;
	@Autowired
	private TapeLibraryService tapeLibraryService;
	@Autowired
	private TapeCartridgeService tapeCartridgeService;
	
	/**
	 * Builds a new pool from the request, resolving the offline location id to an entity through
	 * the resolver, and saves it before returning that same instance.
	 */
	public TapeMediaPool create(CreateTapeMediaPoolRequest request) throws TapeMediaPoolServiceException {
		try {
			// The request is logged through its toString before any lookup, so a request that
			// later fails is still recorded.
			alerter.l7info("services.tape.mp.create.request", new Object[]{request.toString()});
			TapeMediaPool tapeMediaPool = new TapeMediaPool()
					.setName(request.getName())
					.setDescription(request.getDescription())
					.setDefaultOfflineLocation(gr.get(TapeLocation.class, request.getDefaultOfflineLocationId()))
					.setAutoAddFreeTapes(request.getAutoAddFreeTapes())
					.setAdded(getCurrentDatetime())
					.setUpdated(getCurrentDatetime());
			gr.save(tapeMediaPool);
			return tapeMediaPool;
		} catch (Throwable t) {
			// Any Throwable, Errors included, is wrapped so callers handle a single checked
			// exception type.
			throw new TapeMediaPoolServiceException(t);
		}
	}
	
	/**
	 * Loads the existing pool by id and overwrites every editable field with the request's values,
	 * nulls included, while Added stays as it was.
	 */
	public TapeMediaPool update(UpdateTapeMediaPoolRequest request) throws TapeMediaPoolServiceException {
		try {
			alerter.l7info("services.tape.mp.update.request", new Object[]{request.toString()});
			TapeMediaPool tapeMediaPool = gr.get(TapeMediaPool.class, request.getId())
					.setName(request.getName())
					.setDescription(request.getDescription())
					.setDefaultOfflineLocation(gr.get(TapeLocation.class, request.getDefaultOfflineLocationId()))
					.setAutoAddFreeTapes(request.getAutoAddFreeTapes())
					.setUpdated(getCurrentDatetime());
			gr.save(tapeMediaPool);
			// offline cartridges of the pool follow its default offline location
			final List<TapeCartridge> offlineTapeCartridges = tapeCartridgeService.getByMediaPool(tapeMediaPool, TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE);
			offlineTapeCartridges.forEach(it->{
				// Each moved cartridge also gets a fresh Updated stamp.
				it.setLocation(tapeMediaPool.getDefaultOfflineLocation()).setUpdated(getCurrentDatetime());
			});
			gr.save(offlineTapeCartridges);
			return tapeMediaPool;
		} catch (Throwable t) {
			throw new TapeMediaPoolServiceException(t);
		}
	}
	
	/**
	 * Collects everything that still references the pool: its cartridges, drives, libraries and
	 * the blocking jobs among the jobs that target it. Removal is allowed only when that combined
	 * list is empty; for example, one drive and nothing else gives a list of one and a false flag.
	 */
	public OperationCheckResponse canRemove(TapeMediaPool tapePool) throws TapeMediaPoolServiceException {
		try {
			final List<TapeCartridge> cartridges = tapeCartridgeService.getByMediaPool(tapePool);
			final List<TapeDrive> drives = tapeDriveService.getByMediaPool(tapePool);
			final List<TapeLibrary> libraries = tapeLibraryService.getByMediaPool(tapePool);
			// Jobs are looked up with the TARGETS filter, and only those the response reports as
			// blocking are counted.
			final GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(tapePool, Job.FILTER_TYPE.TARGETS));
			List<Identifiable> blockingItems = new ArrayList<>();
			blockingItems.addAll(cartridges);
			blockingItems.addAll(drives);
			blockingItems.addAll(libraries);
			blockingItems.addAll(response.getBlockingJobs());
			return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
		} catch (Throwable t) {
			throw new TapeMediaPoolServiceException(t);
		}
	}
	
	/**
	 * Deletes with no dependency check of its own; canRemove is the separate check.
	 */
	public void remove(TapeMediaPool tapeMediaPool) throws TapeMediaPoolServiceException {
		try {
			gr.remove(tapeMediaPool);
		} catch (Throwable t) {
			throw new TapeMediaPoolServiceException(t);
		}
	}
	
	public TapeMediaPool load(Long id) throws TapeMediaPoolServiceException {
		try {
			// A null id returns null without calling the resolver.
			if (null == id) { return null; }
			return gr.get(TapeMediaPool.class, id);
		} catch (Throwable t) {
			throw new TapeMediaPoolServiceException(t);
		}
	}
	
	public List<TapeMediaPool> getByLocation(TapeLocation tapeLocation) throws TapeMediaPoolServiceException {
		try {
			// Matches pools whose default offline location equals the given one, using the entity
			// field name held in TapeMediaPool.LOCATION_FIELD.
			return gr.getMultipleByAttribute(TapeMediaPool.class, null, TapeMediaPool.LOCATION_FIELD, tapeLocation);
		} catch (Throwable t) {
			throw new TapeMediaPoolServiceException(t);
		}
	}

}
