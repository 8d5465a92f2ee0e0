/*
 * Refreshes one Wasabi discovery item and records the outcome. run takes an exclusive refresh lock
 * and calls doRefresh; if anything escapes, it raises an alarm or attaches an alert, sets the item
 * INACCESSIBLE when the lock was held, and rethrows the failure wrapped. doRefresh reattaches the
 * item, marks it UPDATING and rejects a second item with the same access key. It then discovers
 * the item's regions and buckets and, inside one gr.write block, either saves everything (new
 * item) or compares the result against the stored inventory to update, insert, mark missing
 * buckets, run ICT jobs and remove records. Started, updated and failed events frame the work, and
 * doRefresh turns its own failures into an alarm through handleFailure instead of throwing.
 */
package com.company.product.hypervisors.wasabi.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.wasabi.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.wasabi.discovery.core.event.WasabiCredentialsIncorrectAlarm;
import com.company.product.hypervisors.wasabi.discovery.core.event.WasabiInsufficientPermissionsAlarm;
import com.company.product.hypervisors.wasabi.discovery.core.event.WasabiInternetConnectionAlarm;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiBucketServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDiscoveryServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiDuplicateAccountException;
import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiRegionServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiBucketService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiDiscoveryItemService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiRegionService;
import com.company.product.hypervisors.wasabi.discovery.core.util.DiscoveryUtils;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiComparedContext;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiDiscoveryContext;
import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiUtils;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("WasabiRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractWasabiDiscoveryOperation
{
	// --- Fields ---------------------------------------------------------------------------------------------------------------------------------

	@Autowired
	private HypervisorDiscoveryService hypervisorDiscoveryService;
	@Autowired
	private WasabiDiscoveryItemService wasabiDiscoveryItemService;
	@Autowired
	private WasabiRegionService wasabiRegionService;
	@Autowired
	private WasabiBucketService wasabiBucketService;
	@Autowired
	private IctService ictService;
	@Autowired
	@Qualifier("WasabiFilterRemoveListOperation")
	private FilterRemoveListOperation filterRemoveListOperation;
	@Autowired
	private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

	// --- Operations -----------------------------------------------------------------------------------------------------------------------------

	public void run(RefreshDiscoveryItemRequest request) throws WasabiDiscoveryServiceException
	{
		// Stays null until lockExclusively returns, so the catch can tell a lock failure from a
		// later one; in that case finally passes null to unlock.
		LockResult lock = null;
		WasabiDiscoveryItem di = request.getDiscoveryItem();
		// Both flags are read before the refresh and choose the alert title: a pending create
		// gives "cannot add", otherwise pending changes give "cannot edit", otherwise "cannot
		// refresh".
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

		try {
			lock = lockExclusively( di, LockOwner.create( Lang.get( "wasabi.services.discovery.item.lock.discovery" ) ),
					LockingConstants.LOCK_REASON.REFRESH );
			// doRefresh catches every Throwable inside its own try, so this catch is reached by
			// lock failures or by the few steps doRefresh runs before its try.
			doRefresh( di, request.getPreferredErrorTarget() );
		}
		catch( Throwable t ) {

			// A refused lock on a request that allows skipping ends quietly: no alarm, no state
			// change, no exception; finally still runs.
			if( lock == null && t instanceof LockServiceException && request.isSkipOnLockFail() ) {
				return;
			}

			try { // send alarm
				AbstractEvent alarm;

				// Unlike handleFailure, the throwable is not classified here; every failure
				// becomes the generic error alarm with its description.
				alarm = new EventError63( di, getDiTypeName(), Utils.getDescription( t ) );

				// The request's error target decides whether the failure goes to the alarm channel
				// or is attached as an alert on the item.
				if( request.getPreferredErrorTarget().isAlarm() ) {
					alerter.alarmError( EventConstants.SOURCE.DISCOVERY, alarm );
				}
				else {
					String title = Lang.get( isNew ? "wasabi.event.di.cannot.add.title" : hasChanges ? "wasabi.event.di.cannot.edit.title"
							: "wasabi.event.di.cannot.refresh.title" );
					hypervisorDiscoveryService.attachAlert( di, new Alert( 0L, title, alarm.getDescription() ) );
				}

			}
			catch( Exception e ) { // do not propagate failure caused by auxiliary maintenance
				alerter.error( e );
			}

			if( lock != null ) { // the state is changed only when the lock was granted
				try {
					wasabiDiscoveryItemService.setState( di, Stateful.STATE.INACCESSIBLE, false );
				}
				catch( Exception e ) { // do not propagate failure caused by auxiliary maintenance
					alerter.error( e );
				}
			}

			// The caller always sees the failure, wrapped, once reporting and state changes have
			// been tried.
			throw new WasabiDiscoveryServiceException( t );
		}
		finally {
			// Runs on every path, including the early return for a skipped lock.
			lockService.unlock( lock );
		}
	}

	private static String getDiTypeName()
	{
		return Lang.get( "name.wasabi.di" );
	}

	/**
	 * Never throws from its try body: failures are logged, reported with a failed event and
	 * handleFailure, and leave the item INACCESSIBLE.
	 */
	private void doRefresh( WasabiDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget )
	{
		// Used both for the event durations and as the discovery time passed to
		// DiscoveryUtils.discover.
		DateTime startTime = DatetimeUtils.getCurrentDatetime();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		// Read from the caller's instance before reattaching; it drives the duplicate lookup and
		// the start log.
		String accessKey = di.getAccessKey();

		DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
		discoveryItemEventInfo.setItemType( getDiTypeName() ).setName( di.getName() )
				.setTitle( Lang.get( "name.wasabi" ) );

		try {
			di = gr.reattach( di ); // use attached di all the way
			alerter.l7info( Options.prefixedBy( di ), "wasabi.services.discovery.starting", di.getName(), accessKey, di.getId() );

			// The returned event is kept so its progress can be set to 100 once the write block
			// has finished.
			Event event = alerter.eventInfo( EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent( discoveryItemEventInfo ) );

			wasabiDiscoveryItemService.setStatus( di, StateInfo.STATUS.UPDATING ); // mark as updating

			// check for duplicates
			{
				// Any stored item with this access key but another id aborts the refresh; for
				// example, if items 5 and 9 share a key, refreshing 9 finds 5 and throws, which
				// handleFailure reports as EventError64. An empty list or one holding only this
				// item passes.
				List<WasabiDiscoveryItem> discoveryItemsWithSameAccessKey = wasabiDiscoveryItemService.getByAccessKey( accessKey );

				for( WasabiDiscoveryItem candidate : discoveryItemsWithSameAccessKey ) {
					if( !candidate.getId().equals( di.getId() ) ) {
						throw new WasabiDuplicateAccountException( candidate );
					}
				}
			}

			// get region ids
			List<String> discoveryRegions = wasabiDiscoveryItemService.getRegions( di );

			// discover the current state of the account
			WasabiDiscoveryContext newContext = DiscoveryUtils.discover( di, discoveryRegions, hypervisorDiscoveryService, startTime, alerter );
			// di is reassigned after the write block, so the lambda needs this unchanging copy.
			WasabiDiscoveryItem finalDi = di;

			gr.write( () -> {
				// A new item has nothing stored yet, so every discovered region and bucket is
				// saved without comparing.
				if( isNew ) {
					saveData( newContext );
				}
				else {
					// Stored regions and buckets are reloaded to serve as the baseline for the
					// comparison.
					WasabiDiscoveryContext initialContext = createInitialContext( finalDi );

					// The comparison splits records into update, insert and delete sets; updates
					// and inserts are saved first, missing buckets are marked NOT_FOUND, and
					// actual removal waits until after the ICT run.
					WasabiComparedContext comparedModel = DiscoveryUtils.compare( newContext, initialContext );
					saveData( comparedModel.getUpdateContext() );
					saveData( comparedModel.getInsertContext() );

					markNotFound( comparedModel.getDeleteContext() );

					// An item that was inaccessible but has just been discovered successfully is
					// set back to OK inside the same write block.
					if( !finalDi.isAccessible() ) {
						finalDi.getStateInfo().setState( Stateful.STATE.OK );
						gr.save( finalDi );
					}

					// Run ICT jobs...
					try {
						// ICT failures are only logged, so the removal step below still runs.
						ictService.runIctOnAllJobs( RunIctOnAllJobsRequest.sync( IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
								CommonConstants.HvType.WASABI ) );
					}
					catch( Throwable t ) {
						alerter.error( t );
					}

					deleteData( finalDi, comparedModel );
				}
			} );

			// Progress is completed only after all persistence in the write block has returned.
			alerter.updateProgressAndDescription( event, 100, null );

			// The instance returned by setState replaces di, so the updated event carries it.
			di = wasabiDiscoveryItemService.setState( di, Stateful.STATE.OK, false );
			DateTime endTime = DatetimeUtils.getCurrentDatetime();

			// Duration is in whole seconds between startTime and endTime.
			alerter.eventInfo( EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent( discoveryItemEventInfo,
							Seconds.secondsBetween( startTime, endTime ).getSeconds(), di, isNew ) );

		}
		catch( Throwable t ) {
			alerter.error( t );
			alerter.eventInfo( EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent( discoveryItemEventInfo,
					Seconds.secondsBetween( startTime, DatetimeUtils.getCurrentDatetime() ).getSeconds(), di, isNew ) );

			try {
				// Guarded separately so a failing alarm or cleanup still lets the item be set
				// INACCESSIBLE below.
				handleFailure( di, preferredErrorTarget, t );
			}
			catch( Throwable t1 ) {
				alerter.error( t1 );
			}

			try {
				// If reattaching failed at the start of the try, di is still the caller's instance
				// here.
				wasabiDiscoveryItemService.setState( di, Stateful.STATE.INACCESSIBLE, false );
			}
			catch( Throwable t1 ) {
				alerter.error( t1 );
			}
		}
	}

	private void saveData( WasabiDiscoveryContext context )
	{
		gr.save( context.getRegions() );
		gr.save( context.getBuckets() );
	}

	/**
	 * Only buckets are marked; regions in the delete set keep their condition here and are handled
	 * by deleteData.
	 */
	private void markNotFound( WasabiDiscoveryContext context )
	{
		for( WasabiBucket bucket : context.getBuckets() ) {
			bucket.setCondition( Hierarchical.CONDITION.NOT_FOUND );
		}

		gr.save( context.getBuckets() );
	}

	/**
	 * Builds a type-to-ids map from the delete set, lets filterRemoveListOperation work on that
	 * same map, and removes the remaining ids type by type. The map is logged before and after the
	 * filter step, and only when it is not empty. Every failure is caught and logged, so the
	 * surrounding refresh continues.
	 */
	private void deleteData( WasabiDiscoveryItem di, WasabiComparedContext context ) throws IctServiceException
	{
		try {
			WasabiDiscoveryContext deleteContext = context.getDeleteContext();
			Map<HasTypeId, Set<Long>> plannedForRemoval = deleteContext.toMap();

			if( !plannedForRemoval.isEmpty() ) { // dump only when something is planned for removal
				alerter.l7info( Options.prefixedBy( di ), "wasabi.services.discovery.removal.dump1", //
						new SerializationUtils.PrettyPrintingMap( plannedForRemoval ).toString() );
			}

			filterRemoveListOperation.run( plannedForRemoval );

			if( !plannedForRemoval.isEmpty() ) { // dump only when something is planned for removal
				alerter.l7info( Options.prefixedBy( di ), "wasabi.services.discovery.removal.dump2", //
						new SerializationUtils.PrettyPrintingMap( plannedForRemoval ).toString() );
			}

			for( Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet() ) {
				Set<Long> list = entry.getValue();
				// Types with a null or empty id set are skipped, so no empty removal is issued.
				if( list != null && !list.isEmpty() ) {
					// The entity class for each type key is resolved through InventoryTypeService
					// before removal.
					gr.remove( InventoryTypeService.getTypeInfo( entry.getKey() ).getClazz(), entry.getValue() );
				}
			}
		}
		catch( Throwable t ) {
			alerter.error( t );
		}
	}

	/**
	 * Buckets are collected region by region, so the baseline holds only buckets whose region
	 * belongs to this item.
	 */
	private WasabiDiscoveryContext createInitialContext( WasabiDiscoveryItem di ) throws WasabiRegionServiceException,
			WasabiBucketServiceException
	{
		List<WasabiRegion> oldRegions = wasabiRegionService.get( di );
		List<WasabiBucket> oldBuckets = new ArrayList<>();
		for( WasabiRegion oldRegion : oldRegions ) {
			oldBuckets.addAll( wasabiBucketService.getByRegion( oldRegion ) );
		}

		return new WasabiDiscoveryContext().setRegions( oldRegions ).setBuckets( oldBuckets );
	}

	/**
	 * Picks the alarm type from the root cause, reports it to the alarm channel or as an alert,
	 * and removes the contents of a new item. It never rethrows: reattach, reporting and cleanup
	 * failures are only logged.
	 */
	private void handleFailure( WasabiDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException )
	{
		// Read from the instance passed in, before it is reattached.
		boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
		boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
		AbstractEvent alarm;
		Throwable rootCause = Utils.getRootCause( originalException );

		// reattach before the alert is attached
		try {
			// On failure the detached instance is used for the alarm and alert.
			di = gr.reattach( di );
		}
		catch( Throwable e ) {
			alerter.error( e );
		}

		// Checks run in this order; a duplicate account wins over authorization, permission and
		// connection causes, and anything unmatched gets the generic alarm.
		if( rootCause instanceof WasabiDuplicateAccountException ) {
			alarm = new EventError64( di, getDiTypeName(), ( (WasabiDuplicateAccountException)rootCause ).getExistingDi() );
		}
		else if( WasabiUtils.isNotAuthorizedException( rootCause ) ) {
			alarm = new WasabiCredentialsIncorrectAlarm( di );
		}
		else if( WasabiUtils.isInsufficientPermissionsException( rootCause ) ) {
			alarm = new WasabiInsufficientPermissionsAlarm( di );
		}
		else if( Utils.isConnectionException( rootCause ) ) {
			alarm = new WasabiInternetConnectionAlarm( di );
		}
		else {
			alarm = new EventError63( di, getDiTypeName(), Utils.getDescription( rootCause ) );
		}

		try { // send alarm and attach alert
			if( preferredErrorTarget.isAlarm() ) {
				alerter.alarmError( EventConstants.SOURCE.DISCOVERY, alarm );
			}
			else {
				hypervisorDiscoveryService.attachAlert( di, new Alert( 0L,
						Lang.get( isNew ? "wasabi.event.di.cannot.add.title"
								: hasChanges ? "wasabi.event.di.cannot.edit.title" : "wasabi.event.di.cannot.refresh.title" ),
						alarm.getDescription() ) );
			}

			if( isNew ) { // cleanup only if 'add' was going to happen
				// Removes the regions stored for the failed new item, so a failed add leaves no
				// partial inventory.
				removeDiscoveryItemOperation.removeDiscoveryItemContents( di );
			}
		}
		catch( Exception e ) { // do not propagate failure caused by auxiliary maintenance
			alerter.error( e );
		}
	}

}
