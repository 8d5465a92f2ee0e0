/*
 * Erases the cartridge loaded in a drive through that drive's plugin and keeps the cartridge
 * record, locks, operation registry and event stream in step with the outcome. A run registers a
 * unique operation for the cartridge and emits a started event. Unless the request skips locking,
 * it locks the drive and then the cartridge, marks the cartridge ERASING, calls the plugin and
 * then records the erase in the cartridge service. It then refreshes the cartridge header as a
 * best effort and emits success events. Any failure is logged, turned into a failed state, alarm
 * and event, and rethrown, while the finally block always unregisters the operation and releases
 * whatever locks were taken.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeErasedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveEraseCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("DriveEraseTapeCartridgeOperation")
public class EraseTapeCartridgeOperation extends AbstractTapeDriveOperation {

	/**
	 * The drive is found from the cartridge, so the cartridge must already be assigned to a drive;
	 * every failure inside the try reaches the caller as a TapeDriveServiceException carrying only
	 * the failure reason text.
	 */
	public void run(final EraseTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
		final DateTime startDate = DatetimeUtils.getCurrentDatetime();
		// Stays null when locking is skipped or fails before any lock is granted, and is still
		// handed to unlock in the finally block.
		LockContainer finalLocks = null;
		TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
		final String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);

		// This lookup and the cartridge lookup above sit outside the try, so a failure here
		// produces no failed event, status change or unlock.
		TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
		// One id ties together the started, succeeded and failed events of this run.
		final String operationUuid = UUID.randomUUID().toString();

		Operation operation = null;
		try {
			// Only FULL counts as full; any other erase type selects the mark-as-free lock reason
			// and a not-full erased event.
			final boolean isFull = request.getEraseType() == AbstractTapeDeviceRequest.ERASE_TYPE.FULL;
			alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.erase.starts", request.getEraseType(),
					request.getInitiator(), StringUtils.toString(cartridge));

			ProgressListener progressListener = getProgressListener();
			operation = new Operation(Lang.get("services.tape.cartridge.erase.operation", cartridgeName), progressListener);
			// Keyed by the cartridge, so the operation is tied to this cartridge rather than to
			// the drive.
			operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);

			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveEraseCartridgeStartedEvent(cartridge, operationUuid, request.getInitiator(),
					request.getInitiatorUser()));

			LockOwner lockOwner = tapeDriveService.toLockOwner(Lang.get("services.tape.cartridge.erase.lock.owner"));
			LockingConstants.LOCK_REASON lockReason = isFull ? LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE
					: LockingConstants.LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE;

			LockContainer lockDrive = null;
			if (!request.isSkipLocking()) {
				// The drive is locked first and checked right away, so the cartridge is never
				// locked while the drive lock is missing.
				lockDrive = tapeDriveService.lockExclusive(drive, lockOwner, lockReason);
				finalLocks = lockDrive;
				LockUtils.assertLocked(finalLocks);
			}

			LockContainer lockCartridge = null;
			if (!request.isSkipLocking()) {
				lockCartridge = tapeCartridgeService.lockExclusiveAndExceptionIfNotGranted(cartridge, lockOwner, lockReason,
						request.isBindToThread());
				// Merging lets the finally block release the drive and cartridge locks with a
				// single call.
				finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockCartridge);
			}

			if (!request.isSkipLocking()) {
				LockUtils.assertLocked(finalLocks);
			}

			// The cartridge is obtained again now that the locks are held, so the status change
			// below works on the object fetched under them.
			cartridge = gr.reattach(request.getTapeCartridge());
			// ERASING is set before the device call so the record shows the erase in progress; the
			// catch block replaces it on failure.
			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING);

			// The service's erase type is converted to the plugin's enum, and the cartridge is
			// named by its plugin identifier.
			EraseCartridgeRequest eraseCartridgeRequest = new EraseCartridgeRequest(tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge), DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.class, request.getEraseType()));
			
			alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.erase.request", StringUtils.toString(eraseCartridgeRequest));
			tapeDrivePluginService.getPluginTapeDriveService(drive.getId()).eraseCartridge(eraseCartridgeRequest);

			// Reached only when the plugin call returned without throwing, so the record is marked
			// erased only after the device erase.
			cartridge = tapeCartridgeService.eraseCartridge(cartridge);

			// read header and update it
			try {
				TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(drive.getId());
				final GetDriveInfoRequest infoRequest = new GetDriveInfoRequest();
				alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.get.drive.info.requests", StringUtils.toString(infoRequest));
				final GetDriveInfoResponse infoResponse = pluginService.getDriveInfo(infoRequest);
				alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.get.drive.info.response", StringUtils.toString(infoResponse));
				tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, infoResponse.getCartridge(), true);
			} catch (Throwable t) {
				// A header refresh failure is only logged; the erase still counts as succeeded and
				// the success events still fire.
				alerter.error(t);
			}

			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveEraseCartridgeSucceededEvent(cartridge, operationUuid,
					request.getInitiator(), request.getInitiatorUser()));

			// This event carries the cartridge exactly as passed in the request, and the logged-in
			// user's name instead of the request's initiator.
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeCartridgeErasedEvent(request.getTapeCartridge(), isFull, authenticationService
					.getLoggedUser().getName()));
			// Whole seconds are logged, truncated: a run lasting 125.7 seconds logs 125.
			alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.erase.finished", request.getEraseType(),
					Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));
		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.erase.failed", Utils.getDescription(t));
			alerter.error(t);

			// Whichever branch runs sets the text used for both the failed event and the thrown
			// exception.
			String failedReason = "";
			if (t instanceof DuplicateOperationException) {
				// A duplicate operation sets the cartridge back to ONLINE, with no device error
				// lookup and no alarm.
				cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
				failedReason = Utils.getDescription(t);
			} else {
				// For every other failure the error details for the ERASE action supply the alert
				// text, and their alarm decides the failed state stored on the cartridge.
				ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, cartridge, ErrorInfoRequest.ACTION.ERASE);
				failedReason = response.getAlert();

				TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
				cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);

				createCartridgeAlarm(stateInfo, response.getAlarm());
			}

			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveEraseCartridgeFailedEvent(cartridge, operationUuid, failedReason,
					request.getInitiator(), request.getInitiatorUser()));
			throw new TapeDriveServiceException(failedReason);
		} finally {
			// operation is still null when the failure happened before it was created.
			operationService.unregister(operation);
			lockService.unlock(finalLocks);
		}
	}
}
