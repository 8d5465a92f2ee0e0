/*
 * Ejects a cartridge from the tape drive it is assigned to. run locks the drive and then the
 * cartridge under one owner, asks the drive's plugin service to eject the cartridge by its plugin
 * identifier, updates the stored cartridge and sends an ejected event naming the logged-in user.
 * On failure it sets the cartridge state info to WARNING, raises the alarm from the error lookup
 * and throws the lookup's alert text. The finally block releases whatever locks were gathered.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeEjectedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.EjectTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("DriveEjectTapeCartridgeOperation")
public class EjectTapeCartridgeOperation extends AbstractTapeDriveOperation {

    public void run(EjectTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockContainer finalLocks = null;
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        // The drive is looked up from the cartridge's assignment before the try, so a failure here
        // skips the catch and finally blocks.
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);

        try {
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.eject.starts",
                    request.getInitiator(), StringUtils.toString(cartridge));

            LockOwner lockOwner = tapeDriveService.toLockOwner(Lang.get("services.tape.cartridge.eject.lock.owner"));
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE;
            LockContainer lockDrive = tapeDriveService.lockExclusive(drive, lockOwner, lockReason);
            // finalLocks holds the drive lock before the cartridge lock is attempted, so a failure
            // while locking the cartridge still releases the drive lock in the finally block.
            finalLocks = lockDrive;
            LockContainer lockCartridge = tapeCartridgeService.lockExclusive(cartridge, lockOwner, lockReason);
            // After both lock calls return, finalLocks holds the merge of the two results, and the
            // finally block releases that.
            finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockCartridge);

            EjectCartridgeRequest ejectRequest = new EjectCartridgeRequest(
                    tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge));

            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.eject.request", StringUtils.toString(ejectRequest));
            // The device is asked to eject before the stored cartridge is updated, so a plugin
            // failure leaves the record unchanged except for the WARNING state set in the catch
            // block.
            tapeDrivePluginService.getPluginTapeDriveService(drive.getId()).ejectCartridge(ejectRequest);

            cartridge = tapeCartridgeService.ejectCartridge(cartridge);

            // The event is built from the request's cartridge, not from the one returned by the
            // eject update.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeCartridgeEjectedEvent(request.getTapeCartridge(),
                    authenticationService.getLoggedUser().getName()));

            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.eject.finished",
                    CommonUtils.getNoneOnEmptyName(cartridge),
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.eject.failed", Utils.getDescription(t));

            alerter.error(t);
            // The state is updated before the error lookup, so the lookup and the alarm see the
            // cartridge in WARNING.
            cartridge = tapeCartridgeService.updateStateInfo(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, cartridge, ErrorInfoRequest.ACTION.EJECT);

            createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING, response.getAlarm());
            // The thrown exception carries only the lookup's alert text, not the original
            // throwable.
            throw new TapeDriveServiceException(response.getAlert());
        } finally {
            lockService.unlock(finalLocks);
        }
    }
}
