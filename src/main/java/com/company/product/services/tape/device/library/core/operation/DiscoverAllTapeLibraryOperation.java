/*
 * Runs discovery on every tape library in name order. A library is skipped if it is detached or
 * has pending changes. For each remaining library a synchronous DiscoverTapeLibraryRequest is
 * built, copying the caller's error target, silence, skip-on-lock-fail, initiator, type and job. A
 * failure on one library is logged and the loop moves on; only failures outside the per-library
 * calls, such as loading the list, escape, wrapped in TapeLibraryServiceException. Start and
 * finish are logged, the finish with elapsed seconds.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(DiscoverAllTapeLibraryOperation.NAME)
public class DiscoverAllTapeLibraryOperation extends AbstractTapeDeviceOperation {

    /**
     * Each library's discovery is delegated to this operation, so its locking, skipping and alarm
     * rules apply per library.
     */
    @Autowired
    private DiscoverTapeLibraryOperation discoverTapeLibraryOperation;

    /**
     * Unpacks the request so the loop can rebuild an equivalent request for each library.
     */
    public void run(DiscoverAllTapeLibraryRequest request) throws TapeLibraryServiceException {
        doDiscoverAll(request.getPreferredErrorTarget(), request.isSilent(), request.isSkipOnLockFail(),
                request.getInitiator(), request.getType(), request.getJob());
    }

    private void doDiscoverAll(AbstractRequest.ERROR_TARGET preferredErrorTarget, boolean silent,
            boolean skipOnLockFail, AbstractRequest.INITIATOR initiator, DiscoverTapeLibraryRequest.TYPE type,
            Job job) throws TapeLibraryServiceException {

        try {

            DateTime startDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.tape.library.discovery.all.start", initiator, silent, skipOnLockFail);

            // find all the tape libraries.

            Collection<TapeLibrary> tapeLibraries = gr.getAllSortedByName(TapeLibrary.class);
            for (TapeLibrary lib : tapeLibraries) {

                TapeLibrary tapeLibrary = lib;

                // Reattached so the skip check uses current state rather than the state captured
                // when the list was loaded.
                tapeLibrary = gr.reattach(tapeLibrary);

                // A library is discovered only when it is attached and has no pending changes;
                // otherwise it is left alone without any log.
                if (tapeLibrary.getStateInfo().getChangeStatus().hasChanges() //
                        || !tapeLibrary.getStateInfo().getAttached()) {

                    // skip.

                } else {

                    DiscoverTapeLibraryRequest request = new DiscoverTapeLibraryRequest();
                    request.setTapeLibrary(tapeLibrary);
                    request.setJob(job);
                    request.setType(type) //
                            .setAsync(false) //
                            .setPreferredErrorTarget(preferredErrorTarget) //
                            .setSilent(silent) //
                            .setSkipOnLockFail(skipOnLockFail) //
                            .setInitiator(initiator);

                    // Catching Throwable per library keeps one failing library from stopping
                    // discovery of the rest; the error is only reported.
                    try {
                        discoverTapeLibraryOperation.run(request);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }

                }
            }

            DateTime endDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.tape.library.discovery.all.finish", initiator, silent,
                    Seconds.secondsBetween(startDate, endDate).getSeconds());

        } catch (Throwable t) {
            // Any failure outside the per-library calls aborts the remaining libraries.
            throw new TapeLibraryServiceException(t);
        }
    }

    /*package*/ static final String NAME = "DiscoverAllTapeLibraryOperation";
}
