/*
 * Tracks one request for transporter load across threads: what was requested, what was allocated,
 * and a FLOW state the requester blocks on. The requester moves the request to WAITING or
 * WAITING_OTHERS and calls waitOn, which blocks on this object's monitor until another thread
 * changes flow out of those states and calls notifyAll through advance or closeAndWake.
 * setSatisfied alone does not wake anyone, so a grant is expected as setSatisfied followed by
 * advance with the allocation. Ids come from one static counter shared by every instance.
 */
package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

public class LoadRequest {
    /**
     * Unique within the running JVM; the first instance gets 1 because the counter starts at 0 and
     * is incremented before use.
     */
    private long id;
    private RequestDescription requestDescription;
    /**
     * With actionIdentifier this sets the kind: isJobRequest needs a job and no action,
     * isActionRequest needs only an action.
     */
    private Long jobIdentifier;
    private Long actionIdentifier;
    /**
     * Null until initialize copies the caller's map into a new HashMap; the holders inside are
     * shared, not copied.
     */
    private Map<Long, LoadDetailsHolder> requestedLoad;
    /**
     * Null until allocateLoad or advance sets it; initialize resets it to null, and closeAndWake
     * on a waiting request sets an empty map.
     */
    private Map<Long, LoadDetailsHolder> allocatedLoad;
    /**
     * volatile so the unsynchronized is*() checks see the latest state written under the lock.
     */
    private volatile LoadRequest.FLOW flow;
    private volatile LoadRequest.CLOSE_REASON closeReason;
    private DateTime createdTimestamp;
    private Integer waitingTimeoutSeconds;
    private StopListener stopListener;
    private boolean waitingStateReported;
    private Long[] busyTransporters;
    private Integer limitedTransporterLoad;
    private boolean limited;
    private boolean highPriorityLoad;
    private Integer jobPriority;

    public enum FLOW {CREATED, WAITING_OTHERS, WAITING, SATISFIED, CLOSED}

    public enum CLOSE_REASON {DONE, REQUEST_TIMEOUT, GLOBAL_TIMEOUT, STOP, CANCEL}

    /**
     * Static, so ids rise across all requests; AtomicLong keeps concurrent constructors from
     * sharing an id.
     */
    private static AtomicLong idGenerator = new AtomicLong(0);

    /**
     * No job, no action and no load limit.
     */
    public LoadRequest(RequestDescription requestDescription, @N Integer waitingTimeoutSeconds, @N StopListener stopListener, boolean highPriorityLoad, @N Integer jobPriority) {
        this(null, requestDescription, waitingTimeoutSeconds, stopListener, null, highPriorityLoad, jobPriority);
    }

    /**
     * No action, so with a non-null jobIdentifier isJobRequest is true.
     */
    public LoadRequest(Long jobIdentifier, RequestDescription requestDescription, @N Integer waitingTimeoutSeconds, @N StopListener stopListener, @N Integer limitedTransporterLoad, boolean highPriorityLoad, @N Integer jobPriority) {
        this(jobIdentifier, null, requestDescription, waitingTimeoutSeconds, stopListener, limitedTransporterLoad, highPriorityLoad, jobPriority);
    }

    public LoadRequest(Long jobIdentifier, Long actionIdentifier, RequestDescription requestDescription, @N Integer waitingTimeoutSeconds, @N StopListener stopListener, @N Integer limitedTransporterLoad, boolean highPriorityLoad, @N Integer jobPriority) {
        this.jobIdentifier = jobIdentifier;
        this.actionIdentifier = actionIdentifier;
        this.stopListener = stopListener;
        this.id = idGenerator.incrementAndGet();
        this.requestDescription = requestDescription;
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        // Every request starts CREATED; requested and allocated load stay null and limited false
        // until initialize and setWaiting run.
        this.flow = LoadRequest.FLOW.CREATED;
        this.createdTimestamp = DateTime.now();
        this.limitedTransporterLoad = limitedTransporterLoad;
        this.limited = false;
        this.highPriorityLoad = highPriorityLoad;
        this.jobPriority = jobPriority;
    }

    public boolean isCreated() {
        // flow is set in the constructor and every later write assigns an enum constant, so equals
        // never meets null.
        return this.flow.equals(LoadRequest.FLOW.CREATED);
    }

    public boolean isWaiting() {
        return this.flow.equals(LoadRequest.FLOW.WAITING);
    }

    public boolean isWaitingOthers() {
        return this.flow.equals(LoadRequest.FLOW.WAITING_OTHERS);
    }

    public boolean isSatisfied() {
        return this.flow.equals(LoadRequest.FLOW.SATISFIED);
    }

    public boolean isClosed() {
        return this.flow.equals(LoadRequest.FLOW.CLOSED);
    }

    public DateTime getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    public Integer getWaitingTimeoutSeconds() {
        return this.waitingTimeoutSeconds;
    }

    /**
     * Replaces timeout, listener and priority flag, copies the requested map, and drops any
     * earlier allocation; flow is left unchanged. A null requestedLoad makes the HashMap copy
     * throw NullPointerException.
     */
    public synchronized void initialize(@N Integer waitingTimeoutSeconds, @N StopListener stopListener, Map<Long, LoadDetailsHolder> requestedLoad, boolean highPriorityLoad) {
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        this.stopListener = stopListener;
        this.requestedLoad = new HashMap<Long, LoadDetailsHolder>(requestedLoad);
        this.allocatedLoad = null;
        this.highPriorityLoad = highPriorityLoad;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public synchronized LoadRequest setSatisfied() {
        flow = LoadRequest.FLOW.SATISFIED;
        return this;
    }

    /**
     * Records the transporters reported busy and whether a limit applied; the array is kept as
     * given.
     */
    public synchronized LoadRequest setWaiting(Long[] busyTransporters, boolean limited) {
        this.flow = LoadRequest.FLOW.WAITING;
        this.busyTransporters = busyTransporters;
        this.limited = limited;
        return this;
    }

    public synchronized LoadRequest setWaitingOthers() {
        this.flow = LoadRequest.FLOW.WAITING_OTHERS;
        return this;
    }

    /**
     * Returns at once when flow is CREATED, SATISFIED or CLOSED. The loop re-checks after each
     * wake, so a notifyAll that leaves flow waiting, or a spurious wakeup, puts the caller back to
     * sleep.
     */
    public synchronized void waitOn() throws InterruptedException {
        while (this.flow.equals(LoadRequest.FLOW.WAITING_OTHERS) || this.flow.equals(LoadRequest.FLOW.WAITING)) {
            this.wait();
        }

    }
    /**
     * Stores the allocation and wakes all waiters; they return only if flow has already left the
     * waiting states.
     */
    public synchronized void advance(Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.allocateLoad(allocatedLoad);
        this.notifyAll();
    }

    /**
     * Sets the allocation without waking waiters.
     */
    public synchronized void allocateLoad(Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.allocatedLoad = allocatedLoad;
    }

    /**
     * Both branches set CLOSED; only a request that is waiting also gets an empty allocation and a
     * notifyAll. flow must become CLOSED before advance runs, or woken waiters would loop back
     * into wait. advance reenters this monitor, which Java allows for the owning thread.
     */
    public synchronized void closeAndWake(LoadRequest.CLOSE_REASON reason) {
        this.closeReason = reason;
        if (!flow.equals(LoadRequest.FLOW.WAITING) && !flow.equals(LoadRequest.FLOW.WAITING_OTHERS)) {
            flow = FLOW.CLOSED;
        } else {
            flow = FLOW.CLOSED;
            advance(Collections.emptyMap());
        }
    }

    public Map<Long, LoadDetailsHolder> getRequestedLoad() {
        return requestedLoad;
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return this.allocatedLoad;
    }

    public long getId() {
        return this.id;
    }


    public boolean isWaitingStateReported() {
        return waitingStateReported;
    }

    public LoadRequest setWaitingStateReported(boolean waitingStateReported) {
        this.waitingStateReported = waitingStateReported;
        return this;
    }

    public Long getJobIdentifier() {
        return jobIdentifier;
    }

    public Long getActionIdentifier() {
        return actionIdentifier;
    }


    public Integer getLimitedTransporterLoad() {
        return limitedTransporterLoad;
    }

    public boolean hasLimitedTransporterLoad() {
        return limitedTransporterLoad != null;
    }

    public boolean isJobRequest() {
        return jobIdentifier != null && actionIdentifier == null;
    }

    public boolean isActionRequest() {
        return actionIdentifier != null;
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }

    public Long[] getBusyTransporters() {
        return busyTransporters;
    }

    public boolean isLimited() {
        return limited;
    }

    public CLOSE_REASON getCloseReason() {
        return closeReason;
    }

    public boolean isHighPriorityLoad() {
        return this.highPriorityLoad;
    }

    public Integer getJobPriority() {
        // A null priority reads as 0.
        return jobPriority == null ? 0 : jobPriority;
    }

    public synchronized LoadRequest setJobPriority(Integer jobPriority) {
        this.jobPriority = jobPriority;
        return this;
    }

    public String dumpFlow() {
        return String.valueOf(flow);
    }

    @Override
    public String toString() {
        // Null maps print as "null"; actionIdentifier and stopListener are left out.
        return "LoadRequest{" +
                "id=" + id +
                ", jobId=" + jobIdentifier +
                ", limitedTransporterLoad=" + limitedTransporterLoad +
                ", requestDescription=" + requestDescription +
                ", requestedLoad=" + (requestedLoad == null ? "null" : new SerializationUtils.PrettyPrintingMap(requestedLoad).toStringNoNewline()) +
                ", allocatedLoad=" + (allocatedLoad == null ? "null" : new SerializationUtils.PrettyPrintingMap(allocatedLoad).toStringNoNewline()) +
                ", flow=" + flow +
                ", closeReason=" + closeReason +
                ", createdTimestamp=" + createdTimestamp +
                ", waitingTimeoutSeconds=" + waitingTimeoutSeconds +
                ", waitingStateReported=" + waitingStateReported +
                ", busyTransporters=" + Arrays.toString(busyTransporters) +
                ", limited=" + limited +
                ", highPriorityLoad=" + highPriorityLoad +
                ", jobPriority=" + jobPriority +
                '}';
    }
}
