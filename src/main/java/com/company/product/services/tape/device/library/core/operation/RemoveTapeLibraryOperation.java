/*
 * Removes a tape library in its own new transaction. Under an exclusive delete lock it clears the
 * library's alarms and detaches the library if it is attached, then deletes it through the library
 * service. It then emits a removed event, logs the elapsed seconds and checks unscanned
 * cartridges. A detach failure is only logged, and removal goes on. Other failures raise a
 * remove-failed alarm and are rethrown wrapped, or become a busy message when the lock was
 * refused.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.core.event.TapeDeviceRemovedEvent;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.RemoveTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.event.TapeLibraryRemoveFailedAlarm;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("RemoveTapeLibraryOperation")
public class RemoveTapeLibraryOperation extends AbstractTapeLibraryOperation {

    /**
     * Remove tape library
     *
     * @param request request to remove.
     */
    @Transactional(readOnly = false,
            propagation = Propagation.REQUIRES_NEW)
    public void run(RemoveTapeLibraryRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
        // Start time for the elapsed seconds written to the finished log entry.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockContainer finalLocks = null;
        // Reattached outside the try block, so a failure here is not logged, raises no alarm and
        // triggers no unlock.
        TapeLibrary library = gr.reattach(request.getTapeLibrary());
        try {
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.remove.starts", request.getInitiator(), request.isSilent(), StringUtils.toString(library));

            finalLocks = this.tapeLibraryOperationService.lockExclusive(library, tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.library.remove.lock.owner")), LockingConstants.LOCK_REASON.DELETE_TAPE_DEVICE);
            LockUtils.assertLocked(finalLocks);

            // get fresh library data
            library = this.gr.reattach(library);

            alerter.clearAlarmsForItem(library);

            // Detach runs only for an attached library. Its failure is logged and swallowed, and
            // the library is reattached only after a successful detach.
            boolean doDetach = library.getStateInfo().getAttached();

            if (doDetach) {
                try {
                    this.detachTapeLibrary(library, null);
                    library = this.gr.reattach(library);
                } catch (Throwable t) {
                    alerter.error(t);
                    alerter.l7info(Options.prefixedBy(library), "services.tape.library.remove.detach.failed", Utils.getMessage(t));
                }
            }

            tapeLibraryService.remove(library);

            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDeviceRemovedEvent(library, authenticationService.getLoggedUser().getName()));
            alerter.l7info(Options.prefixedBy(library), "services.tape.library.remove.finished", request.getInitiator(), request.isSilent(), Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds());

            // Runs after the removal and the event, so a failure here still reaches the catch
            // block and raises the remove-failed alarm.
            this.tapeCartridgeService.checkUnscannedCartridges();
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library), "services.tape.library.remove.failed", Utils.getDescription(t));
            alerter.error(t);

            boolean cannotLock = (finalLocks == null || finalLocks.notGranted()) && t instanceof LockServiceException;
            // With skipOnLockFail set, a refused lock falls through to the alarm and wrapped
            // exception instead of the busy message.
            if (cannotLock && !request.isSkipOnLockFail()) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.device.is.busy", new Object[] { library.getName() }));
            }

            // The alarm is transient when the request is silent.
            alerter.alarmWarning(EventConstants.SOURCE.TAPE, new TapeLibraryRemoveFailedAlarm(library, Utils.getMessage(t))
                            .setTransient(request.isSilent()));
            throw new TapeLibraryServiceException(t);
        } finally {
            // Runs on every exit; finalLocks may still be null.
            this.lockService.unlock(finalLocks);
        }
    }

}
