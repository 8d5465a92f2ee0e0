/*
 * Asks for transporter load to be assigned on behalf of a job and holds a load result, a map from
 * Long id to requested load details, a recovery flag and an ExecuteClosure3 callback. The two
 * constructors fill disjoint sets of fields. The four-argument one sets the load data and forces
 * the timeout and the stop listener to null, while the two-argument one sets only those two final
 * fields. isValid tells a consumer whether the load data is usable.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.closure.ExecuteClosure3;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Map;

@SuppressWarnings( { "UnusedDeclaration" })
public class AssignTransporterJobLoadRequest {

    private LoadResult                       loadResult;
    private Map<Long, LoadDetailsRequestHolder> requestedLoad;
    // Final, with no setter, so only a constructor can give it a value.
    private final Integer                    waitingTimeoutSeconds;
    private final StopListener               stopListener;
    private       boolean                    isRecoveryJob;
    private       ExecuteClosure3            beforeWaitStartCallback;

    public AssignTransporterJobLoadRequest(
        final LoadResult loadResult,
        final Map<Long, LoadDetailsRequestHolder> requestedLoad,
        final boolean isRecoveryJob,
        final ExecuteClosure3 beforeWaitStartCallback
    ) {
        this.loadResult = loadResult;
        // Java requires final fields to be assigned in every constructor, so this one sets them to
        // null explicitly, and requests built through it carry no timeout or stop listener.
        waitingTimeoutSeconds = null;
        stopListener = null;
        this.requestedLoad = requestedLoad;
        this.isRecoveryJob = isRecoveryJob;
        this.beforeWaitStartCallback = beforeWaitStartCallback;
    }

    // True only when loadResult is set and requestedLoad is non-null with at least one entry; an
    // empty map gives false. The null test comes first, so a null map returns false instead of
    // throwing.
    public boolean isValid() {
        return loadResult != null &&
               requestedLoad != null &&
               !requestedLoad.isEmpty();
    }

    public AssignTransporterJobLoadRequest setLoadResult(final LoadResult loadResult) {
        this.loadResult = loadResult;

        return this;
    }

    public AssignTransporterJobLoadRequest setRequestedLoad(
        final Map<Long, LoadDetailsRequestHolder> requestedLoad
    ) {
        this.requestedLoad = requestedLoad;

        return this;
    }

    public AssignTransporterJobLoadRequest setRecoveryJob(final boolean isRecoveryJob) {
        this.isRecoveryJob = isRecoveryJob;

        return this;
    }

    public AssignTransporterJobLoadRequest setBeforeWaitStartCallback(
        final ExecuteClosure3 beforeWaitStartCallback
    ) {
        this.beforeWaitStartCallback = beforeWaitStartCallback;

        return this;
    }

    public LoadResult getLoadResult() {
        return loadResult;
    }

    public Map<Long, LoadDetailsRequestHolder> getRequestedLoad() {
        return requestedLoad;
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

    public ExecuteClosure3 getBeforeWaitStartCallback() {
        return beforeWaitStartCallback;
    }

    // Leaves loadResult and requestedLoad null and isRecoveryJob false, so isValid returns false
    // until setLoadResult and setRequestedLoad supply data.
    @SuppressWarnings( { "UnusedDeclaration" } )
    public AssignTransporterJobLoadRequest(
        final Integer waitingTimeoutSeconds,
        final StopListener stopListener
    ) {
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        this.stopListener = stopListener;
    }
}
