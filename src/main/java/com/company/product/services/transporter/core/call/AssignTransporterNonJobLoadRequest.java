/*
 * Asks for transporter load outside a job, identified by a RequestDescription instead of a load
 * result. The description, the timeout and the stop listener are final and fixed at construction,
 * while the requested-load map and the recovery flag can be changed later through chained setters.
 * The five-argument constructor fills everything. The three-argument one leaves the map null and
 * the flag false, so isValid fails until setRequestedLoad supplies a non-empty map.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;

import java.util.Map;

@SuppressWarnings( { "UnusedDeclaration" })
public class AssignTransporterNonJobLoadRequest {

    private Map<Long, LoadDetailsRequestHolder> requestedLoad;
    private final RequestDescription            requestDescription;
    // Boxed, so a caller may pass null; this class stores the value without interpreting it.
    private final Integer                    waitingTimeoutSeconds;
    private final StopListener               stopListener;
    private       boolean                    isRecoveryJob;

    public AssignTransporterNonJobLoadRequest(
        final Map<Long, LoadDetailsRequestHolder> requestedLoad,
        final Integer waitingTimeoutSeconds,
        final StopListener stopListener,
        final RequestDescription requestDescription,
        final boolean isRecoveryJob
    ) {
        this.requestedLoad = requestedLoad;
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        this.stopListener = stopListener;
        this.requestDescription = requestDescription;
        this.isRecoveryJob = isRecoveryJob;
    }

    // Needs a non-null description and a non-null map with at least one entry; a missing
    // description, a null map or an empty map gives false. The null test precedes isEmpty, so a
    // null map yields false rather than an exception.
    public boolean isValid() {
        return requestDescription != null &&
               requestedLoad != null &&
               !requestedLoad.isEmpty();
    }

    public AssignTransporterNonJobLoadRequest setRequestedLoad(
        final Map<Long, LoadDetailsRequestHolder> requestedLoad
    ) {
        this.requestedLoad = requestedLoad;

        return this;
    }

    public AssignTransporterNonJobLoadRequest setRecoveryJob(final boolean isRecoveryJob) {
        this.isRecoveryJob = isRecoveryJob;

        return this;
    }

    public Map<Long, LoadDetailsRequestHolder> getRequestedLoad() {
        return requestedLoad;
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }

    public Integer getWaitingTimeoutSeconds() {
        return waitingTimeoutSeconds;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public boolean isRecoveryJob() {
        return isRecoveryJob;
    }

    @SuppressWarnings( { "UnusedDeclaration" } )
    public AssignTransporterNonJobLoadRequest(
        final RequestDescription requestDescription,
        final Integer waitingTimeoutSeconds,
        final StopListener stopListener
    ) {
        this.requestDescription = requestDescription;
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        this.stopListener = stopListener;
    }
}
