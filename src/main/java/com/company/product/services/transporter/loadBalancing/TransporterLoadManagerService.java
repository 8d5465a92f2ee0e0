/*
 * Job runs and site recovery action runs register their task requests up front and receive request
 * ids. Each task then calls assignJobLoad, or assignNonJobLoad for a one-off task. Assignment
 * reads capacities from the store, tries tryAllocate under this service's monitor, and otherwise
 * parks the caller in waitFor on the request's own monitor. removeLoad and closeAll hand units
 * back. Waiters are then retried by processWaiting followed by processWaitingOthers, which walk
 * waitingInOrder. The maps loads, requests, jobRuns, actionRuns and capacities are accessed under
 * this service's monitor.
 */
package com.company.product.services.transporter.loadBalancing;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure3;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.loadBalancing.call.TransporterLoadStatisticResponse;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.loadBalancing.dto.LoadRequest;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.loadBalancing.events.TransporterIsBusyAlarm;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Shares the capacity of the transporters among the tasks that run on them. Each task asks for
 * load units on one or more transporters and gets all of them or waits; the units are given back
 * when the task ends. The rules:
 * <ul>
 * <li>A transporter carries at most its load factor in units. High priority (recovery) tasks may
 * go beyond it by the transporter's additional load factor.</li>
 * <li>A job with a limited transporter load holds at most that many units on any one
 * transporter.</li>
 * <li>A task that asks more than a transporter can ever carry still runs, alone, once that
 * transporter is idle (or once its job holds nothing there).</li>
 * <li>Waiting tasks are served by priority: high priority tasks first, then by job priority
 * (higher first), then in the order they came. A task that would fit is held back while a task
 * before it waits for the same transporter, so large tasks are not starved.</li>
 * </ul>
 * The state is kept in memory only; a restart ends every task anyway.
 */
@Service
public class TransporterLoadManagerService implements TenantLifecycleAware {

    /**
     * Longest a waiting thread sleeps before it checks its stop listener and deadline again. A
     * stop or timeout is therefore noticed up to about one second late.
     */
    private static final long WAIT_SLICE_MS = 1000L;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    /**
     * Allocated load per transporter id.
     */
    private final Map<Long, TransporterLoad> loads = new HashMap<>();
    /**
     * Every open request by its id, in the order they were made.
     */
    private final Map<Long, LoadRequest> requests = new LinkedHashMap<>();
    /**
     * The requests registered for a job run (by job id) and for a site recovery action run (by
     * action id). They stay open across assignments until the run is unregistered.
     */
    private final Map<Long, List<LoadRequest>> jobRuns = new HashMap<>();
    private final Map<Long, List<LoadRequest>> actionRuns = new HashMap<>();

    /**
     * Load factor and additional load factor of a transporter, or null when it is gone.
     */
    @N
    protected int[] getCapacity(Long transporterId) {
        TransporterHost th = gr.get(TransporterHost.class, transporterId);
        if (th == null) {
            return null;
        }
        // A missing factor counts as 0. With a limit of 0, a request fits only on an idle
        // transporter, because any running load makes current + requested exceed the limit.
        return new int[]{th.getLoadFactor() == null ? 0 : th.getLoadFactor(), th.getAdditionalLoadFactor() == null ? 0 : th.getAdditionalLoadFactor()};
    }

    //////////////////////
    // Registration.
    //////////////////////

    public synchronized List<LoadResult> registerJobRun(Long jobId, boolean isRecoveryJob, @N Integer limitedTransporterLoad,
                                                        List<RequestDescription> requestDescriptions, @N Integer jobPriority) {
        // Registering the same job id again appends to the existing list, so unregisterJobRun
        // later closes the requests of both registrations.
        List<LoadRequest> list = jobRuns.computeIfAbsent(jobId, k -> new ArrayList<>());
        List<LoadResult> result = new ArrayList<>(requestDescriptions.size());
        for (RequestDescription description : requestDescriptions) {
            // The requests only become known here; they take no load until assignJobLoad is called
            // with the returned id.
            LoadRequest request = new LoadRequest(jobId, description, null, null, limitedTransporterLoad, isRecoveryJob, jobPriority);
            list.add(request);
            requests.put(request.getId(), request);
            result.add(new LoadResult(request.getId(), description));
        }
        return result;
    }

    public synchronized List<LoadResult> registerSiteRecoveryActionRun(Long jobId, Long actionId, @N Integer limitedTransporterLoad, boolean isRecoveryJob,
                                                                       List<RequestDescription> requestDescriptions, @N Integer jobPriority) {
        // Keyed by the action id, but each request also carries the job id, which assign uses to
        // attribute its units and which tryAllocate checks against the limited transporter load.
        List<LoadRequest> list = actionRuns.computeIfAbsent(actionId, k -> new ArrayList<>());
        List<LoadResult> result = new ArrayList<>(requestDescriptions.size());
        for (RequestDescription description : requestDescriptions) {
            LoadRequest request = new LoadRequest(jobId, actionId, description, null, null, limitedTransporterLoad, isRecoveryJob, jobPriority);
            list.add(request);
            requests.put(request.getId(), request);
            result.add(new LoadResult(request.getId(), description));
        }
        return result;
    }

    /**
     * The list is taken out under the monitor and closed outside it, because closeAll takes the
     * monitor once per request and wakes each request in turn.
     */
    public void unregisterJobRun(Long jobId) {
        List<LoadRequest> list;
        synchronized (this) {
            list = jobRuns.remove(jobId);
        }
        // An unknown or already unregistered id gives null, which closeAll ignores.
        closeAll(list);
    }

    public void unregisterSiteRecoveryActionRun(Long actionId) {
        List<LoadRequest> list;
        synchronized (this) {
            list = actionRuns.remove(actionId);
        }
        closeAll(list);
    }

    private void closeAll(@N List<LoadRequest> list) {
        if (list == null) {
            return;
        }
        for (LoadRequest request : list) {
            synchronized (this) {
                // Units freed here are not offered to waiting requests; that happens on the next
                // processWaiting and processWaitingOthers calls.
                release(request);
                requests.remove(request.getId());
            }
            // Closed as DONE outside the service monitor, so a thread blocked in waitFor for this
            // request is woken and assign returns.
            request.closeAndWake(LoadRequest.CLOSE_REASON.DONE);
        }
    }

    //////////////////////
    // Assignment.
    //////////////////////

    /**
     * Blocks until the load of a registered job request is allocated, the request is stopped,
     * cancelled or times out.
     */
    public AssignLoadResponse assignJobLoad(LoadResult loadResult, @N Integer waitingTimeoutSeconds, @N StopListener stopListener,
                                            Map<Long, LoadDetailsRequestHolder> requestedLoad, boolean isRecoveryJob,
                                            @N ExecuteClosure3 beforeWaitStartCallback) {
        LoadRequest request;
        synchronized (this) {
            request = requests.get(loadResult.getRequestId());
            // An id that is no longer registered ends at once with ERROR, without waiting.
            if (request == null) {
                return new AssignLoadResponse(loadResult.getRequestDescription(), AssignLoadResponse.RESULT.ERROR);
            }
            // a request assigned again (a retried task) first gives back what it holds
            release(request);
        }
        // The lookup and release run under the monitor, but assign runs outside it so that the
        // caller can block in waitFor.
        return assign(request, waitingTimeoutSeconds, stopListener, requestedLoad, isRecoveryJob, beforeWaitStartCallback);
    }

    /**
     * Same as assignJobLoad, for a task of no job. Its request is forgotten once its load is
     * removed.
     */
    public AssignLoadResponse assignNonJobLoad(RequestDescription requestDescription, @N Integer waitingTimeoutSeconds, @N StopListener stopListener,
                                               Map<Long, LoadDetailsRequestHolder> requestedLoad, boolean isRecoveryJob) {
        // The request is stored before assign so that waitingInOrder, the queries and removeLoad
        // can find it. unqueue removes it again once it is closed or its load is removed.
        LoadRequest request = new LoadRequest(requestDescription, waitingTimeoutSeconds, stopListener, isRecoveryJob, null);
        synchronized (this) {
            requests.put(request.getId(), request);
        }
        return assign(request, waitingTimeoutSeconds, stopListener, requestedLoad, isRecoveryJob, null);
    }

    private AssignLoadResponse assign(LoadRequest request, @N Integer waitingTimeoutSeconds, @N StopListener stopListener,
                                      Map<Long, LoadDetailsRequestHolder> requestedLoad, boolean isRecoveryJob,
                                      @N ExecuteClosure3 beforeWaitStartCallback) {
        try {
            Map<Long, LoadDetailsHolder> converted = new HashMap<>();
            // Units are attributed to the job id of job and action requests; any other request
            // passes null.
            Long jobId = request.isActionRequest() || request.isJobRequest() ? request.getJobIdentifier() : null;
            for (Map.Entry<Long, LoadDetailsRequestHolder> entry : requestedLoad.entrySet()) {
                converted.put(entry.getKey(), new LoadDetailsHolder(entry.getValue().convertToLoadDetailsMap(jobId)));
            }
            // Capacities are read before the monitor is taken, since getCapacity goes to the
            // store. If any transporter is gone, the whole request ends with ERROR before anything
            // is allocated.
            Map<Long, int[]> capacities = new HashMap<>();
            for (Long transporterId : converted.keySet()) {
                int[] capacity = getCapacity(transporterId);
                if (capacity == null) {
                    return close(request, AssignLoadResponse.RESULT.ERROR);
                }
                capacities.put(transporterId, capacity);
            }

            request.initialize(waitingTimeoutSeconds, stopListener, converted, isRecoveryJob);
            boolean waiting;
            synchronized (this) {
                // The cache is shared, so these fresh values also apply to other waiters that are
                // retried later.
                this.capacities.putAll(capacities);
                // Waiting flags are reset first, so a request assigned again starts clean and
                // tryAllocate sets them anew.
                request.setWaiting(null, false);
                tryAllocate(request);
                waiting = !request.isSatisfied();
            }
            if (waiting) {
                // Reporting and the callback run outside the monitor, since they go to the store
                // and into caller code.
                reportWaiting(request);
                if (beforeWaitStartCallback != null) {
                    // The callback receives the request id, its description and the transporters
                    // that were busy on this attempt.
                    beforeWaitStartCallback.execute(request.getId(), request.getRequestDescription(), request.getBusyTransporters());
                }
                // Returns once the request is no longer waiting, or after waitFor has closed it
                // for a stop or a timeout.
                waitFor(request);
            }

            // Read after waiting, without the monitor. A request allocated by another thread's
            // processWaiting comes back SATISFIED with the load it now holds.
            if (request.isSatisfied()) {
                return new AssignLoadResponse(request.getId(), request.getRequestDescription(), AssignLoadResponse.RESULT.SATISFIED, request.getAllocatedLoad());
            }
            AssignLoadResponse.RESULT result;
            // A request that got no load and has no close reason is treated as DONE, which falls
            // to the default case and maps to OTHER.
            switch (request.getCloseReason() == null ? LoadRequest.CLOSE_REASON.DONE : request.getCloseReason()) {
                case STOP:
                    result = AssignLoadResponse.RESULT.STOPPED;
                    break;
                case CANCEL:
                    result = AssignLoadResponse.RESULT.CANCELLED;
                    break;
                case REQUEST_TIMEOUT:
                case GLOBAL_TIMEOUT:
                    result = AssignLoadResponse.RESULT.TIMED_OUT;
                    break;
                default:
                    result = AssignLoadResponse.RESULT.OTHER;
            }
            return new AssignLoadResponse(request.getId(), request.getRequestDescription(), result, Collections.emptyMap());
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and the interrupt counts as a stop,
            // so the result is STOPPED.
            Thread.currentThread().interrupt();
            return close(request, AssignLoadResponse.RESULT.STOPPED);
        } catch (Throwable t) {
            alerter.error(t);
            return close(request, AssignLoadResponse.RESULT.ERROR);
        }
    }

    /**
     * Ends a request that will not be served: a one-off request is forgotten, while a job request
     * stays registered. STOPPED maps to close reason STOP and every other result to DONE. Waiters
     * are then retried, because this request may have been holding them back in the serving order.
     */
    private AssignLoadResponse close(LoadRequest request, AssignLoadResponse.RESULT result) {
        synchronized (this) {
            unqueue(request);
        }
        request.closeAndWake(result == AssignLoadResponse.RESULT.STOPPED ? LoadRequest.CLOSE_REASON.STOP : LoadRequest.CLOSE_REASON.DONE);
        // Both passes run, because a request that drops out of the order can unblock waiters of
        // either kind.
        processWaiting();
        processWaitingOthers();
        return new AssignLoadResponse(request.getId(), request.getRequestDescription(), result, Collections.emptyMap());
    }

    /**
     * Waits in slices, so that a stop or the end of the waiting time is noticed while no load is
     * freed.
     */
    private void waitFor(LoadRequest request) throws InterruptedException {
        // The deadline counts from the start of waiting, not from registration. A null timeout
        // means the request waits until it is allocated, stopped or cancelled.
        DateTime deadline = request.getWaitingTimeoutSeconds() == null ? null : DateTime.now().plusSeconds(request.getWaitingTimeoutSeconds());
        while (true) {
            synchronized (request) {
                // The thread leaves as soon as the request is neither WAITING nor WAITING_OTHERS,
                // whether because it was allocated, cancelled or closed.
                if (!request.isWaiting() && !request.isWaitingOthers()) {
                    return;
                }
                // wait releases the request monitor; a notify on the request ends it early,
                // otherwise it returns after one slice.
                request.wait(WAIT_SLICE_MS);
            }
            LoadRequest.CLOSE_REASON reason = null;
            // When a stop and a timeout both hold, the stop wins.
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                reason = LoadRequest.CLOSE_REASON.STOP;
            } else if (deadline != null && deadline.isBeforeNow()) {
                reason = LoadRequest.CLOSE_REASON.REQUEST_TIMEOUT;
            }
            if (reason != null) {
                boolean closed;
                synchronized (this) {
                    // Checked again under the service monitor. If another thread allocated the
                    // request meanwhile, it is not closed and keeps its load, and the next loop
                    // check returns.
                    closed = !request.isSatisfied();
                    if (closed) {
                        unqueue(request);
                        request.closeAndWake(reason);
                    }
                }
                if (closed) {
                    // what this request held back may run now
                    processWaiting();
                    processWaitingOthers();
                    return;
                }
            }
        }
    }

    /**
     * Last known capacities by transporter id.
     */
    private final Map<Long, int[]> capacities = new HashMap<>();

    /**
     * Allocates the request when it fits on all its transporters; otherwise it is left waiting,
     * for capacity (WAITING) or behind a request before it (WAITING_OTHERS). Callers hold the
     * monitor of this service.
     */
    private boolean tryAllocate(LoadRequest request) {
        // Every transporter is checked before deciding, so busy collects all the full ones, not
        // just the first.
        List<Long> busy = new ArrayList<>();
        boolean limited = false;
        boolean behindOthers = false;
        for (Map.Entry<Long, LoadDetailsHolder> entry : request.getRequestedLoad().entrySet()) {
            Long transporterId = entry.getKey();
            int requested = total(entry.getValue());
            TransporterLoad load = loads.get(transporterId);
            int current = load == null ? 0 : load.getTotalLoad();
            int[] capacity = capacities.get(transporterId);
            // Example: load factor 10, additional 2, 8 units in use. A normal request asking for 3
            // is busy (11 > 10), while a high priority one fits (11 <= 12).
            int limit = capacity[0] + (request.isHighPriorityLoad() ? capacity[1] : 0);
            // The current > 0 test lets a request larger than the limit run once the transporter
            // is idle. Example: limit 10 and nothing running, a request for 15 fits; with 1 unit
            // running it is busy.
            if (current > 0 && current + requested > limit) {
                busy.add(transporterId);
                continue;
            }
            // The same rule applies per job. Example: with a limit of 4 and the job holding 3
            // units here, a request for 2 waits (5 > 4), while with the job holding 0 here even a
            // request for 6 runs. limited marks that at least one wait comes from this limit.
            if (request.hasLimitedTransporterLoad() && request.getJobIdentifier() != null) {
                int jobLoad = jobLoad(load, request.getJobIdentifier());
                if (jobLoad > 0 && jobLoad + requested > request.getLimitedTransporterLoad()) {
                    busy.add(transporterId);
                    limited = true;
                    continue;
                }
            }
            // Checked only for transporters that fit. One earlier waiter that asks for any of them
            // holds this request back.
            if (hasWaitingBefore(request, transporterId)) {
                behindOthers = true;
            }
        }
        // Waiting for capacity takes precedence over WAITING_OTHERS. The busy ids are stored so
        // that reportWaiting and the callback can name them.
        if (!busy.isEmpty()) {
            request.setWaiting(busy.toArray(new Long[0]), limited);
            return false;
        }
        if (behindOthers) {
            request.setWaitingOthers();
            return false;
        }
        // All or nothing: units are added only after every transporter has passed, so a request
        // never holds part of its load.
        Map<Long, LoadDetailsHolder> allocated = new HashMap<>();
        for (Map.Entry<Long, LoadDetailsHolder> entry : request.getRequestedLoad().entrySet()) {
            // Units are added per load type and job id to the transporter's holder. The job and
            // action ids are recorded so that release and getAssignedJobs can find them.
            TransporterLoad load = loads.computeIfAbsent(entry.getKey(), k -> new TransporterLoad());
            LoadDetailsHolder holder = load.getLoadHolder();
            for (Map.Entry<TransporterHost.LOAD_TYPE, Map<Long, Integer>> typeEntry : entry.getValue().getLoadMap().entrySet()) {
                for (Map.Entry<Long, Integer> jobEntry : typeEntry.getValue().entrySet()) {
                    holder.setLoadFor(typeEntry.getKey(), jobEntry.getKey(),
                            holder.getLoadForJob(typeEntry.getKey(), jobEntry.getKey()) + jobEntry.getValue());
                }
            }
            if (request.getJobIdentifier() != null) {
                load.getJobIds().add(request.getJobIdentifier());
            }
            if (request.getActionIdentifier() != null) {
                load.getActionIds().add(request.getActionIdentifier());
            }
            // allocated stores the requested holders themselves, not copies.
            allocated.put(entry.getKey(), entry.getValue());
        }
        request.setSatisfied();
        request.advance(allocated);
        return true;
    }

    /**
     * True when a request served before this one waits for the transporter.
     */
    private boolean hasWaitingBefore(LoadRequest request, Long transporterId) {
        // Walks the serving order and stops at this request, so only requests ahead of it count. A
        // request that is not itself waiting is not in the list, so it is compared against every
        // waiter.
        for (LoadRequest other : waitingInOrder()) {
            if (other == request) {
                return false;
            }
            if (other.getRequestedLoad() != null && other.getRequestedLoad().containsKey(transporterId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilt on every call by filtering and sorting all open requests. Order: high priority first
     * (true sorts ahead after the reversal), then higher job priority, then lower id.
     */
    private List<LoadRequest> waitingInOrder() {
        return requests.values().stream()
                .filter(r -> r.isWaiting() || r.isWaitingOthers())
                .sorted(Comparator.comparing(LoadRequest::isHighPriorityLoad).reversed()
                        .thenComparing(Comparator.comparing(LoadRequest::getJobPriority).reversed())
                        .thenComparing(LoadRequest::getId))
                .collect(Collectors.toList());
    }

    /**
     * Sums the units of every load type and job; for example, 2 units of one type and 3 of another
     * give 5.
     */
    private static int total(LoadDetailsHolder holder) {
        int total = 0;
        for (Map<Long, Integer> byJob : holder.getLoadMap().values()) {
            total += byJob.values().stream().mapToInt(Integer::intValue).sum();
        }
        return total;
    }

    /**
     * The job's units on one transporter, summed over every load type. Gives 0 when the
     * transporter carries nothing.
     */
    private static int jobLoad(@N TransporterLoad load, Long jobId) {
        if (load == null) {
            return 0;
        }
        int total = 0;
        for (TransporterHost.LOAD_TYPE type : TransporterHost.LOAD_TYPE.values()) {
            total += load.getLoadHolder().getLoadForJob(type, jobId);
        }
        return total;
    }

    /**
     * Gives back the load a request holds. Callers hold the monitor of this service.
     */
    private boolean release(LoadRequest request) {
        // A request that holds nothing gives false and changes nothing.
        Map<Long, LoadDetailsHolder> allocated = request.getAllocatedLoad();
        if (allocated == null || allocated.isEmpty()) {
            return false;
        }
        boolean removed = false;
        for (Map.Entry<Long, LoadDetailsHolder> entry : allocated.entrySet()) {
            TransporterLoad load = loads.get(entry.getKey());
            if (load == null) {
                continue;
            }
            LoadDetailsHolder holder = load.getLoadHolder();
            for (Map.Entry<TransporterHost.LOAD_TYPE, Map<Long, Integer>> typeEntry : entry.getValue().getLoadMap().entrySet()) {
                for (Map.Entry<Long, Integer> jobEntry : typeEntry.getValue().entrySet()) {
                    // Clamped at 0, so a counter never goes negative even if it holds less than
                    // the amount given back.
                    int left = Math.max(0, holder.getLoadForJob(typeEntry.getKey(), jobEntry.getKey()) - jobEntry.getValue());
                    holder.setLoadFor(typeEntry.getKey(), jobEntry.getKey(), left);
                    removed |= jobEntry.getValue() > 0;
                }
            }
            // The job id stays listed while other requests of the same job still hold units here.
            if (request.getJobIdentifier() != null && jobLoad(load, request.getJobIdentifier()) == 0) {
                load.getJobIds().remove(request.getJobIdentifier());
            }
            // The action id stays listed while another allocated request of the same registered
            // action run still holds this transporter.
            if (request.getActionIdentifier() != null && !holdsLoadOfAction(request.getActionIdentifier(), entry.getKey(), request)) {
                load.getActionIds().remove(request.getActionIdentifier());
            }
            // The entry is dropped only when it is fully empty, so loads lists only transporters
            // in use and getSummary returns null for idle ones.
            if (load.getTotalLoad() == 0 && load.getJobIds().isEmpty() && load.getActionIds().isEmpty()) {
                loads.remove(entry.getKey());
            }
        }
        // Clearing the allocation means a second release of the same request gives nothing back
        // twice.
        request.allocateLoad(null);
        return removed;
    }

    /**
     * Looks only at requests still registered in actionRuns. Once the run is unregistered its list
     * is gone, and every release drops the action id.
     */
    private boolean holdsLoadOfAction(Long actionId, Long transporterId, LoadRequest except) {
        List<LoadRequest> list = actionRuns.get(actionId);
        return list != null && list.stream().anyMatch(r -> r != except && r.isSatisfied() && r.getAllocatedLoad() != null
                && r.getAllocatedLoad().containsKey(transporterId));
    }

    /**
     * Job and action requests stay in requests so they can be assigned again by id; only one-off
     * requests are forgotten here.
     */
    private void unqueue(LoadRequest request) {
        if (!request.isJobRequest() && !request.isActionRequest()) {
            requests.remove(request.getId());
        }
    }

    private void reportWaiting(LoadRequest request) {
        // Raised at most once per request, only for job requests with recorded busy transporters.
        if (!request.isJobRequest() || request.isWaitingStateReported() || request.getBusyTransporters() == null) {
            return;
        }
        request.setWaitingStateReported(true);
        try {
            Job job = gr.get(Job.class, request.getJobIdentifier());
            for (Long transporterId : request.getBusyTransporters()) {
                TransporterHost th = gr.get(TransporterHost.class, transporterId);
                if (job != null && th != null) {
                    alerter.alarmInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterIsBusyAlarm(job, th));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    //////////////////////
    // Release and waking.
    //////////////////////

    /**
     * Gives back the load of a request and, with closeRequest, ends it. A request of no job is
     * forgotten; one of a job stays registered, to be assigned again, until its run is
     * unregistered. Returns whether any load was given back.
     */
    public boolean removeLoad(Long requestId, boolean closeRequest) {
        LoadRequest request;
        boolean removed;
        synchronized (this) {
            request = requests.get(requestId);
            if (request == null) {
                return false;
            }
            removed = release(request);
            // Freed units are not offered to waiters here; they go out on the next processWaiting
            // and processWaitingOthers calls.
            unqueue(request);
        }
        if (closeRequest) {
            request.closeAndWake(LoadRequest.CLOSE_REASON.DONE);
        }
        return removed;
    }

    /**
     * Serves the requests waiting for capacity, in their order.
     */
    public synchronized void processWaiting() {
        // Each allocation updates loads before the next request is tried, so requests earlier in
        // the order take capacity first. A request that still does not fit is marked again with
        // its current busy transporters.
        for (LoadRequest request : waitingInOrder()) {
            if (request.isWaiting()) {
                tryAllocate(request);
            }
        }
    }

    /**
     * Serves the requests that fit but were held back behind others.
     */
    public synchronized void processWaitingOthers() {
        // Run after processWaiting, so requests waiting for capacity have first claim. A request
        // tried here is held back again while a request ahead of it on the same transporter still
        // waits.
        for (LoadRequest request : waitingInOrder()) {
            if (request.isWaitingOthers()) {
                tryAllocate(request);
            }
        }
    }

    public boolean cancelTask(Long requestId) {
        LoadRequest request;
        synchronized (this) {
            request = requests.get(requestId);
            // Only a waiting request can be cancelled; an allocated one returns false and keeps
            // its load.
            if (request == null || !(request.isWaiting() || request.isWaitingOthers())) {
                return false;
            }
            unqueue(request);
            request.closeAndWake(LoadRequest.CLOSE_REASON.CANCEL);
        }
        return true;
    }

    /**
     * Cancels the waiting requests of a job, or only those whose description carries one of the
     * identifiers.
     */
    public boolean cancelAllWaitingJobTasks(Long jobId, @N Collection<Long> identifiers) {
        boolean cancelled = false;
        synchronized (this) {
            // A copy is iterated because unqueue can remove entries from requests. With a null
            // jobId, waiting requests whose job identifier is null match.
            for (LoadRequest request : new ArrayList<>(requests.values())) {
                if (!Objects.equals(jobId, request.getJobIdentifier()) || !(request.isWaiting() || request.isWaitingOthers())) {
                    continue;
                }
                // A null collection means every waiting request of the job; an empty collection
                // cancels none.
                if (identifiers != null && !identifiers.contains(request.getRequestDescription().getIdentifier())) {
                    continue;
                }
                unqueue(request);
                request.closeAndWake(LoadRequest.CLOSE_REASON.CANCEL);
                cancelled = true;
            }
        }
        return cancelled;
    }

    //////////////////////
    // Queries.
    //////////////////////

    /**
     * Whether the request holds load on the transporter.
     */
    public synchronized boolean isAssignedLoad(long requestId, long transporterId) {
        LoadRequest request = requests.get(requestId);
        return request != null && request.isSatisfied() && request.getAllocatedLoad() != null && request.getAllocatedLoad().containsKey(transporterId);
    }

    /**
     * A copy of the transporter's load, or null when it carries none.
     */
    @N
    public synchronized TransporterLoad getSummary(TransporterHost th) {
        TransporterLoad load = loads.get(th.getId());
        // A new TransporterLoad is returned, not the live entry held in loads.
        return load == null ? null : new TransporterLoad(load);
    }

    /**
     * One entry per host, in the order of the list; null for a host that carries no load.
     */
    public synchronized List<TransporterDetailedLoad> getSummary(List<TransporterHost> list) {
        List<TransporterDetailedLoad> result = new ArrayList<>(list.size());
        for (TransporterHost th : list) {
            TransporterLoad load = loads.get(th.getId());
            result.add(load == null ? null : new TransporterDetailedLoad(load.getLoadHolder().convertToNonJobIdLoadMap()));
        }
        return result;
    }

    /**
     * The load the waiting requests ask of each host, in the order of the list.
     */
    public synchronized List<TransporterDetailedLoad> getPendingSummary(List<TransporterHost> list) {
        List<TransporterDetailedLoad> result = new ArrayList<>(list.size());
        for (TransporterHost th : list) {
            TransporterDetailedLoad pending = null;
            // Adds up what every waiting request asks of this host, whether it waits for capacity
            // or behind others. Null when none asks for it.
            for (LoadRequest request : waitingInOrder()) {
                LoadDetailsHolder holder = request.getRequestedLoad().get(th.getId());
                if (holder != null) {
                    if (pending == null) {
                        pending = new TransporterDetailedLoad(holder.convertToNonJobIdLoadMap());
                    } else {
                        pending.updateLoadMap(holder.convertToNonJobIdLoadMap());
                    }
                }
            }
            result.add(pending);
        }
        return result;
    }

    public synchronized List<Long> getAssignedJobs(TransporterHost th) {
        TransporterLoad load = loads.get(th.getId());
        // A new list on every call, never the live set of job ids.
        return load == null ? new ArrayList<>() : new ArrayList<>(load.getJobIds());
    }

    public synchronized TransporterLoadStatisticResponse getLoadStatus() {
        int running = 0;
        int waiting = 0;
        // A request that is neither allocated nor waiting counts in neither total.
        for (LoadRequest request : requests.values()) {
            if (request.isSatisfied()) {
                running++;
            } else if (request.isWaiting() || request.isWaitingOthers()) {
                waiting++;
            }
        }
        return new TransporterLoadStatisticResponse().setRunningTasks(running).setWaitingTasks(waiting);
    }
}
