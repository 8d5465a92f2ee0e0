/*
 * Runs discovery on every tape drive, one at a time in name order, and hands each one to the
 * single-drive discovery operation with the caller's options. A drive is discovered only when it
 * is attached and has no pending changes. A failure on one drive is logged and does not stop the
 * loop. Only failures outside the per-drive calls, such as loading the drive list, are wrapped in
 * TapeDriveServiceException.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DiscoverAllTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DiscoverAllTapeDriveOperation")
public class DiscoverAllTapeDriveOperation extends AbstractTapeDeviceOperation {

    /**
     * This single-drive operation does the locking, state changes and alarms for each drive.
     */
    @Autowired
    private DiscoverTapeDriveOperation discoverTapeDriveOperation;

    public void run(DiscoverAllTapeDriveRequest request) throws TapeDriveServiceException {
        doDiscoverAll(request.getPreferredErrorTarget(), request.isSilent(), request.isSkipOnLockFail(),
                request.getInitiator(), request.isSkipLocking(), request.getJob());
    }

    /**
     * The request fields are unpacked so that each per-drive request carries the same error
     * target, silence, lock-skip flags, initiator and job.
     */
    private void doDiscoverAll(AbstractRequest.ERROR_TARGET preferredErrorTarget, boolean silent, boolean skipOnLockFail,
            AbstractRequest.INITIATOR initiator, boolean skipLocking, Job job) throws TapeDriveServiceException {

        try {
            DateTime startDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.tape.drive.discovery.all.start",
                    initiator, silent, skipOnLockFail, skipLocking);
            Collection<TapeDrive> tapeDrives = gr.getAllSortedByName(TapeDrive.class);

            for (TapeDrive tapeDrive : tapeDrives) {
                tapeDrive = gr.reattach(tapeDrive);

                // Drives that are detached or have pending changes are skipped without any log
                // entry.
                if (!tapeDrive.getStateInfo().getChangeStatus().hasChanges() && tapeDrive.getStateInfo().getAttached()) {
                    DiscoverTapeDriveRequest request = new DiscoverTapeDriveRequest();
                    request.setTapeDrive(tapeDrive);
                    request.setSkipLocking(skipLocking);
                    request.setJob(job);
                    request.setAsync(false).setPreferredErrorTarget(preferredErrorTarget).setSilent(silent)
                            .setSkipOnLockFail(skipOnLockFail).setInitiator(initiator);
                    // Catching Throwable for each drive keeps one drive's busy lock or discovery
                    // error from aborting the rest.
                    try {
                        discoverTapeDriveOperation.run(request);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                    // Logged after each discovered drive, with elapsed seconds counted from the
                    // start of the whole run, not from that drive's own start.
                    alerter.l7info("services.tape.drive.discovery.all.finish",
                            initiator, silent, Seconds.secondsBetween(startDate,
                                    DatetimeUtils.getCurrentDatetime()).getSeconds());
                }
            }
        } catch (Throwable e) {
            throw new TapeDriveServiceException(e);
        }
    }
}
