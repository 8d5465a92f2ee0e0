/*
 * Creates, updates and rolls back tape drive records that hold each setting twice, as a current
 * value and a desired value. Create fills both from the request and marks the drive
 * CREATE_PENDING. Update locks the drive exclusively and writes the desired values. It then copies
 * them to the current fields while creation is pending, marks the drive CHANGE_PENDING when the
 * changes are critical, and otherwise applies them at once. Rollback, under the same kind of lock,
 * undoes pending edits and clears the change status unless creation is still pending.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.core.event.TapeDeviceAddedEvent;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.CreateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.UpdateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ManageTapeDriveOperation extends AbstractTapeDriveOperation {

	/**
	 * rollbackFor Throwable makes the transaction roll back even though failures are rethrown
	 * wrapped in TapeDriveServiceException.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public TapeDrive create(CreateTapeDriveRequest request) throws TapeDriveServiceException {
		try {
			alerter.l7info("services.tape.drive.create.request", request.toString());

			// A new drive starts as create-pending, detached and at progress 0, with no status
			// yet.
			final StateInfo stateInfo = new StateInfo()
					.setStatus(StateInfo.STATUS.NONE)
					.setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
					.setState(Stateful.STATE.OK)
					.setAttached(false)
					.setProgress(0);

			// A single timestamp is used so added and updated are equal on a fresh drive.
			DateTime timestamp = new DateTime();
			TapeLocation location = this.tapeLocationService.load(request.getLocationId());
			TapeLocation offlineLocation = this.tapeLocationService.load(request.getOfflineLocationId());
			TapeMediaPool mediaPool = this.tapeMediaPoolService.load(request.getMediaPoolId());

			// Every current field equals its desired twin, so a fresh drive has no edit waiting to
			// be applied.
			TapeDevice tapeDrive = new TapeDrive()
					.setName(request.getName())
					.setNameDesired(request.getName())
					.setUuid(request.getUuid())
					.setUuidDesired(request.getUuid())
					.setDeviceName(request.getDeviceName())
					.setDeviceNameDesired(request.getDeviceName())
					.setPath(request.getPath())
					.setPathDesired(request.getPath())
					.setTapeCompression(request.getCompression())
					.setCompressionDesired(request.getCompression())
					.setBlockSize(request.getBlockSize())
					.setAssignedTransporter(this.gr.get(TransporterHost.class, request.getTransporterId()))
					.setAssignedTransporterDesired(this.gr.get(TransporterHost.class, request.getTransporterId()))
					.setLocation(location)
					.setLocationDesired(location)
					.setDefaultOfflineLocation(offlineLocation)
					.setDefaultOfflineLocationDesired(offlineLocation)
					.setDefaultMediaPool(mediaPool)
					.setDefaultMediaPoolDesired(mediaPool)
					.setStateInfo(stateInfo)
					.setAdded(timestamp)
					.setUpdated(timestamp);

			tapeDrive = this.gr.save(tapeDrive);

			this.alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDeviceAddedEvent(tapeDrive,
					this.authenticationService.getLoggedUser().getName()));
			// The saved object is returned, cast from the TapeDevice variable it was built in.
			return (TapeDrive) tapeDrive;
		} catch (Throwable t) {
			this.alerter.error(t);
			throw new TapeDriveServiceException(t);
		}
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public TapeDrive update(UpdateTapeDriveRequest request) throws TapeDriveServiceException {
		alerter.l7info("services.tape.drive.update.request", request.toString());

		LockContainer finalLocks = null;
		// A missing id fails here, before any lock is taken and outside the catch.
		TapeDrive tapeDrive = this.gr.get(TapeDrive.class, request.getId());
		ValidationUtils.assertNotNull(tapeDrive, "common.no.item");
		try {
			finalLocks = tapeDriveService.lockExclusive(tapeDrive,
					tapeDriveService.toLockOwner(Lang.get("services.tape.drive.update.lock.owner")), LockingConstants.LOCK_REASON.EDIT_TAPE_DEVICE);
			LockUtils.assertLocked(finalLocks);

			// The drive is obtained again after the lock is granted so the edits below work on the
			// object fetched under the lock.
			tapeDrive = this.gr.reattach(tapeDrive);
			tapeDrive
					.setNameDesired(request.getName())
					.setAssignedTransporterDesired(this.gr.get(TransporterHost.class, request.getTransporterId()))
					.setUuidDesired(request.getUuid())
					.setPathDesired(request.getPath())
					.setDeviceNameDesired(request.getDeviceName())
					.setLocationDesired(this.tapeLocationService.load(request.getLocationId()))
					.setDefaultOfflineLocationDesired(this.tapeLocationService.load(request.getOfflineLocationId()))
					.setDefaultMediaPoolDesired(this.tapeMediaPoolService.load(request.getMediaPoolId()));
			// The current name is set in every branch, so a rename takes effect even when other
			// changes are left pending.
			tapeDrive.setName(request.getName());
			// While creation is pending the request values go straight into the current fields as
			// well as the desired ones.
			if (tapeDrive.getStateInfo().getChangeStatus().createIsPending()) {
				tapeDrive.setName(request.getName())
						.setUuid(request.getUuid())
						.setPath(request.getPath())
						.setDeviceName(request.getDeviceName())
						.setAssignedTransporter(this.gr.get(TransporterHost.class, request.getTransporterId()))
						.setLocation(this.tapeLocationService.load(request.getLocationId()))
						.setDefaultOfflineLocation(this.tapeLocationService.load(request.getOfflineLocationId()))
						.setDefaultMediaPool(this.tapeMediaPoolService.load(request.getMediaPoolId()));
			} else if (tapeDrive.areCriticalChanges()) {
				// Critical changes stay only in the desired fields until they are applied
				// elsewhere or undone by rollback.
				tapeDrive.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
			} else {
				// Non-critical changes are copied over at once, and cartridge info is updated for
				// the edited drive.
				tapeDrive.applyEditChanges();
				this.tapeCartridgeService.updateInfoOnEditDeviceWithoutRefresh(tapeDrive);
			}

			tapeDrive.setUpdated(DatetimeUtils.getCurrentDatetime());
			// Every successful update clears the drive's alert.
			tapeDrive.getStateInfo().setAlert(null);
			tapeDrive = this.gr.save(tapeDrive);
			// The state info is saved on its own as well as with the drive.
			gr.save(tapeDrive.getStateInfo());
		} catch (Throwable t) {
			this.alerter.error(t);
			// The busy message is used only for a lock failure before a grant; for example,
			// lockExclusive throwing a LockServiceException leaves finalLocks null and yields the
			// busy message with the drive's name.
			boolean cannotLock = (finalLocks == null || finalLocks.notGranted()) && (t instanceof LockServiceException);
			if (cannotLock) {
				throw new TapeDriveServiceException(Lang.get("services.tape.device.is.busy", tapeDrive.getName()));
			} else {
				throw new TapeDriveServiceException(t);
			}
		} finally {
			lockService.unlock(finalLocks);
		}

		return tapeDrive;
	}

	/**
	 * The drive is locked exclusively with the ROLLBACK reason, and the change is written with
	 * saveAndFlush.
	 */
	public void rollback(final TapeDrive tapeDrive) throws TapeDriveServiceException {
		LockContainer finalLocks = null;
		try {
			TapeDrive tapeDriveToRollback = gr.reattach(tapeDrive);
			finalLocks = tapeDriveService.lockExclusive(tapeDriveToRollback,
					tapeDriveService.toLockOwner(Lang.get("services.tape.drive.update.rollback.lock.owner")), LockingConstants.LOCK_REASON.ROLLBACK);
			LockUtils.assertLocked(finalLocks);

			tapeDriveToRollback = gr.reattach(tapeDriveToRollback);
			if (!tapeDriveToRollback.getStateInfo().getChangeStatus().hasChanges()) {
				// No pending changes means nothing to undo; the finally block still releases the
				// lock.
				return;
			}
			tapeDriveToRollback.rollbackEditChanges();

			// A drive still being created keeps CREATE_PENDING; any other change status, such as
			// CHANGE_PENDING, becomes NONE.
			if (!tapeDriveToRollback.getStateInfo().getChangeStatus().createIsPending()) {
				tapeDriveToRollback.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
			}

			gr.saveAndFlush(tapeDriveToRollback);
			alerter.l7info(Options.prefixedBy(tapeDriveToRollback), "services.tape.drive.update.rollback", StringUtils.toString(tapeDriveToRollback));
		} catch (Throwable t) {
			alerter.error(t);
			throw new TapeDriveServiceException(t);
		} finally {
			lockService.unlock(finalLocks);
		}
	}
}
