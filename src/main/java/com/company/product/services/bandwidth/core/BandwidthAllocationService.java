/*
 * Throttles bandwidth: allocate binds a request to the lowest-limit active rule matching its
 * target, queues it and blocks until a periodic task on the master tenant splits each rule's
 * available bandwidth into MBITPS_1 chunks among the queued requests. deallocate gives a grant
 * back to its rule, while stop and rule removal release waiters without a grant. Rule events and
 * tenant enable keep each tenant's rule allocation map in step with stored rules, and tenant
 * disable or removal rejects queued requests and drops the state. LOCK guards all shared state,
 * and each request's own lock only carries the wait/notify handshake.
 */
package com.company.product.services.bandwidth.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.bandwidth.core.call.AllocateRequest;
import com.company.product.services.bandwidth.core.call.AllocateResponse;
import com.company.product.services.bandwidth.core.dto.BandwidthAllocationRequest;
import com.company.product.services.bandwidth.core.dto.BandwidthAllocationStateHolder;
import com.company.product.services.bandwidth.core.dto.RuleAllocationInfo;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleCreatedEvent;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleRemovedEvent;
import com.company.product.services.bandwidth.core.event.BandwidthThrottlingRuleUpdatedEvent;
import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BandwidthAllocationService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Chunk size: bandwidth is granted only in whole multiples of this, so a rule with less than
     * this free grants nothing in that round.
     */
    private static final Long MBITPS_1 = 1000000L;
    /**
     * Generated once per class load, so every applySchedule call removes and re-queues the
     * processing task under the same id.
     */
    private static final String BANDWIDTH_THROTTLING_SCHEDULE_UUID = UUID.randomUUID().toString();

    /**
     * Guards tenantStates and everything inside the holders (request queues and rule allocation
     * maps); every path here that reads or changes them holds it.
     */
    private final Object LOCK = new Object ();
    /**
     * Per-tenant holder of the pending request queue and of the map from rule id to its
     * RuleAllocationInfo.
     */
    private final TenantLocal<BandwidthAllocationStateHolder> tenantStates = new TenantLocal<BandwidthAllocationStateHolder> ()
    {
        @Override
        protected BandwidthAllocationStateHolder initialValue()
        {
            return new BandwidthAllocationStateHolder ();
        }
    };

    @PostConstruct
    private void init ()
    {
        alerter.addListenersForInstance (this);
    }

    /**
     * Rule events are applied under LOCK so they never interleave with a processing round or an
     * allocate; failures are only reported to the alerter, not rethrown to the publisher.
     */
    @EventListener
    private void onBandwidthThrottlingRuleCreated (BandwidthThrottlingRuleCreatedEvent event)
    {
        try
        {
            synchronized (LOCK)
            {
                BandwidthThrottlingRule rule = event.getBandwidthThrottlingRule ();

                handleRuleCreated (rule);
            }
        }
        catch (Throwable t)
        {
            alerter.error (t);
        }
    }

    /**
     * A missing entry is treated as a creation, and a disabled rule also releases its queued
     * requests; see handleRuleUpdated.
     */
    @EventListener
    private void onBandwidthThrottlingRuleUpdated (BandwidthThrottlingRuleUpdatedEvent event)
    {
        try
        {
            synchronized (LOCK)
            {
                BandwidthThrottlingRule rule = event.getBandwidthThrottlingRule ();

                handleRuleUpdated (rule);
            }
        }
        catch (Throwable t)
        {
            alerter.error (t);
        }
    }

    /**
     * Queued requests bound to the rule are woken as skipped before its entry is dropped.
     */
    @EventListener
    private void onBandwidthThrottlingRuleRemoved (BandwidthThrottlingRuleRemovedEvent event)
    {
        try
        {
            synchronized (LOCK)
            {
                BandwidthThrottlingRule rule = event.getBandwidthThrottlingRule ();

                handleRuleRemoved (rule);
            }
        }
        catch (Throwable t)
        {
            alerter.error (t);
        }
    }

    @Override
    public void tenantEnable (TenantLifecycleRequest request)
            throws Exception
    {
        // Normal tenants rebuild their rule map from every stored rule, run as system for that
        // tenant id so gr and tenantStates work on that tenant; handleRuleCreated skips disabled
        // rules and replaces existing entries.
        if (request.isNormalTenant ())
        {
            new RunAsClosure ()
            {
                @Override
                public <T> T execute ()
                        throws Exception
                {
                    synchronized (LOCK)
                    {
                        gr.read (() -> {
                            List<BandwidthThrottlingRule> allRules = gr.getAll (BandwidthThrottlingRule.class);
                            for (BandwidthThrottlingRule rule : allRules)
                                handleRuleCreated (rule);
                        });
                    }

                    return null;
                }
            }.runAsSystemNoException (request.getTid ());
        }

        // Only the master tenant schedules the shared processing task and the stats dump, and
        // processRequests then visits every tenant's state; the frequency defaults to 30 seconds.
        if (request.isMasterTenant ())
        {
            Integer frequency = settingsService.getIntegerValue ("system.bandwidth.throttling.frequency", 30);

            applySchedule (frequency);
            setupPeriodicStatsDumpTask ();
        }
    }

    /**
     * Queues a silent task that runs runPeriodicStatisticsDump every 10 minutes as the master
     * system account; a new random schedule id is made on each call.
     */
    private void setupPeriodicStatsDumpTask ()
    {
        String dumpTaskName = Lang.get ("services.bandwidth.throttling.dump.task.name");
        Schedule dumpSchedule = Schedule.createPeriodical (UUID.randomUUID (), dumpTaskName, ScheduleConstants.EveryType.MINUTE, 10, null).beSilent ();

        taskExecutorService.queueUnique (dumpTaskName, BasicAccountInfo.createMasterSystem (), dumpSchedule, (TaskClosure) factory -> runPeriodicStatisticsDump ());
    }

    /**
     * Frequency is in seconds; zero or negative values fall back to 30.
     */
    void applySchedule (int frequency)
    {
        if (frequency <= 0)
            frequency = 30;

        String taskName = Lang.get ("services.bandwidth.throttling.task.process.requests");
        Schedule taskSchedule = Schedule.createPeriodical (BANDWIDTH_THROTTLING_SCHEDULE_UUID, taskName, ScheduleConstants.EveryType.SECOND, frequency, null).beSilent ();

        // Dropping the task under the fixed id first lets a changed frequency take effect instead
        // of keeping the old schedule.
        taskExecutorService.removeTask (BANDWIDTH_THROTTLING_SCHEDULE_UUID);
        taskExecutorService.queueUnique (taskName, BasicAccountInfo.createMasterSystem (), taskSchedule, (TaskClosure) factory -> processRequests ());
    }

    @Override
    public void tenantDisable (TenantLifecycleRequest request)
            throws Exception
    {
        removeAllTenantData (request.getTid ());
    }

    @Override
    public void tenantRemove (TenantRemoveLifecycleRequest request)
    {
        removeAllTenantData (request.getTid ());
    }

    /**
     * Queued requests are rejected (null grant, processed, woken) before the holder is dropped, so
     * threads blocked in allocate return instead of waiting on state no task will process again;
     * with no holder, only the remove runs.
     */
    private void removeAllTenantData (String tid)
    {
        synchronized (LOCK)
        {
            BandwidthAllocationStateHolder state = tenantStates.getCopy ().get (tid);
            if (state != null)
                rejectRequests (state.getRequests ());

            tenantStates.remove (tid);
        }
    }

    /**
     * Two phases: under LOCK the rule is chosen and the request queued; then, outside LOCK, the
     * caller waits on the request's own lock. Waiting outside LOCK is required because
     * processRequests, stop and rule removal need LOCK to mark the request processed. With no
     * matching rule it returns skipped without queueing. InterruptedException passes through
     * unchanged, and any other failure is wrapped.
     */
    public AllocateResponse allocate (AllocateRequest request)
            throws InterruptedException, BandwidthAllocationServiceException
    {
        try
        {
            BandwidthAllocationRequest allocationRequest;

            synchronized (LOCK)
            {
                Long ruleIdentifier = getAppliedBandwidthRule (request.getTargetVid ());
                if (ruleIdentifier == null)
                {
                    alerter.l7info ("services.bandwidth.throttling.no.applied.rule", request.getRequestUuid ());

                    return new AllocateResponse ().setSkipped (true);
                }

                allocationRequest = new BandwidthAllocationRequest (request.getTargetVid (), ruleIdentifier, request.getRequestUuid (), request.getPriority (), request.getWeight ());
                tenantStates.get ().getRequests ().add (allocationRequest);
            }

            alerter.l7info ("services.bandwidth.throttling.bandwidth.allocate", request.getTargetVid (), request.getRequestUuid (), request.getWeight (), 30);

            // Block until the periodic processing task (or stop/rule removal) marks the request processed
            synchronized (allocationRequest.getLOCK ())
            {
                // The loop covers spurious wakeups, and a notify cannot fall between the check and
                // the wait because wakeRequest must hold this same lock to notify.
                while (!allocationRequest.isProcessed ())
                    allocationRequest.getLOCK ().wait ();
            }

            alerter.l7info ("services.bandwidth.throttling.bandwidth.allocated", request.getTargetVid (), request.getRequestUuid (), allocationRequest.getBandwidthAllocated (), allocationRequest.isSkipped (), request.getWeight ());

            // A stopped or rejected request comes back with a null grant; skipped is true only
            // when its rule was removed or disabled while it waited.
            return new AllocateResponse ().setBandwidthAllocated (allocationRequest.getBandwidthAllocated ()).setSkipped (allocationRequest.isSkipped ());
        }
        catch (InterruptedException t)
        {
            throw t;
        }
        catch (Throwable t)
        {
            throw new BandwidthAllocationServiceException (t);
        }
    }

    /**
     * Searches every rule of the current tenant for the uuid, removes the first grant found and
     * adds it back to that rule's available bandwidth. For example, returning 3,000,000 to a rule
     * with 2,000,000 free leaves 5,000,000 for the next round. An unknown uuid changes nothing and
     * logs nothing.
     */
    public void deallocate (String requestUuid)
            throws BandwidthAllocationServiceException
    {
        try
        {
            RuleAllocationInfo processedAllocationInfo = null;
            long deallocatedBandwidth = 0L;

            synchronized (LOCK)
            {
                BandwidthAllocationStateHolder state = tenantStates.get ();

                for (RuleAllocationInfo allocationInfo : state.getAllocations ().values ())
                {
                    Long bandwidthAllocated = allocationInfo.getAllocations ().get (requestUuid);
                    // Null means this rule holds no grant for the uuid.
                    if (bandwidthAllocated == null)
                        continue;

                    allocationInfo.getAllocations ().remove (requestUuid);
                    allocationInfo.addAvailableBandwidth (bandwidthAllocated);

                    processedAllocationInfo = allocationInfo;
                    deallocatedBandwidth = bandwidthAllocated;

                    break;
                }
            }

            if (processedAllocationInfo != null)
                alerter.l7info ("services.bandwidth.throttling.bandwidth.deallocated", processedAllocationInfo.getRuleName (), requestUuid, deallocatedBandwidth);
        }
        catch (Throwable t)
        {
            throw new BandwidthAllocationServiceException (t);
        }
    }

    /**
     * Cancels a request that is still queued: it gets a null grant, is marked processed and woken
     * so its allocate call returns. A processing round removes requests it granted from the queue,
     * so stop then finds nothing and the grant must be returned through deallocate.
     */
    public void stop (String requestUuid)
            throws BandwidthAllocationServiceException
    {
        try
        {
            BandwidthAllocationRequest removedRequest = null;

            synchronized (LOCK)
            {
                BandwidthAllocationStateHolder state = tenantStates.get ();

                Iterator<BandwidthAllocationRequest> iterator = state.getRequests ().iterator ();
                while (iterator.hasNext ())
                {
                    BandwidthAllocationRequest request = iterator.next ();
                    if (!request.getRequestUuid ().equals (requestUuid))
                        continue;

                    request.setBandwidthAllocated (null);
                    // Processed must be set before the wake so the woken thread leaves its wait
                    // loop.
                    request.setProcessed (true);

                    wakeRequest (request);

                    iterator.remove ();

                    removedRequest = request;
                    break;
                }
            }

            if (removedRequest != null)
                alerter.l7info ("services.bandwidth.throttling.bandwidth.stopped", removedRequest.getTargetVid (), removedRequest.getRequestUuid ());
        }
        catch (Throwable t)
        {
            throw new BandwidthAllocationServiceException (t);
        }
    }

    /**
     * Runs on the scheduled task and holds LOCK for the whole pass over all tenants, so allocate,
     * deallocate, stop and rule events wait until it ends; the closure takes tenantStates.get()
     * for each tenant visited.
     */
    private void processRequests ()
    {
        synchronized (LOCK)
        {
            tenantStates.eachTenantNoException (new RunAsClosure ()
            {
                @Override
                public <T> T execute ()
                {
                    processRequestsForTenant (tenantStates.get ());

                    return null;
                }
            });
        }
    }

    /**
     * Groups queued requests by their bound rule, rejects groups whose rule has no allocation
     * info, shares each remaining rule's bandwidth, then drops every processed request. Requests
     * left unprocessed, because their rule had less than one chunk free, stay queued for the next
     * round. A failure is logged and leaves the queue as it was at that point.
     */
    private void processRequestsForTenant (BandwidthAllocationStateHolder state)
    {
        try
        {
            List<BandwidthAllocationRequest> requests = state.getRequests ();
            if (requests.isEmpty ())
                return;

            alerter.l7info ("services.bandwidth.throttling.target.processing", requests.size ());

            Map<Long, List<BandwidthAllocationRequest>> ruleToRequests = new HashMap<> ();

            for (BandwidthAllocationRequest request : requests)
            {
                Long ruleId = request.getRuleIdentifier ();

                List<BandwidthAllocationRequest> targetRequests = ruleToRequests.computeIfAbsent (ruleId, k -> new ArrayList<> ());

                targetRequests.add (request);
            }

            Map<Long, RuleAllocationInfo> allocations = state.getAllocations ();

            for (Long ruleId : ruleToRequests.keySet ())
            {
                RuleAllocationInfo ruleAllocationInfo = allocations.get (ruleId);
                // The rule was removed or disabled after the request was queued; its requests
                // return with a null grant but not skipped.
                if (ruleAllocationInfo == null)
                {
                    alerter.l7info ("services.bandwidth.throttling.rule.allocation.not.exist", ruleId);

                    rejectRequests (ruleToRequests.get (ruleId));

                    continue;
                }

                processRequestsForRule (ruleAllocationInfo, ruleToRequests.get (ruleId));
            }

            // Only requests granted or rejected in this round leave the queue.
            requests.removeIf (BandwidthAllocationRequest::isProcessed);
        }
        catch (Throwable t)
        {
            alerter.error (t);
        }
    }

    /**
     * Splits the rule's free bandwidth in two passes. Example with 10,000,000 free and
     * same-priority requests A (weight 3) and B (weight 1): 10 chunks, total weight 4; A gets
     * 3*10/4 = 7 chunks, B gets 1*10/4 = 2, and the leftover chunk goes to A in the second pass,
     * so A gets 8,000,000, B 2,000,000, and the rule's free bandwidth drops by 10,000,000. Any
     * remainder below one chunk stays free on the rule.
     */
    private void processRequestsForRule (RuleAllocationInfo ruleAllocationInfo, List<BandwidthAllocationRequest> requests)
    {
        long availableBandwidthLimit = ruleAllocationInfo.getAvailableBandwidth ();

        // Nothing is granted, and the requests stay queued until deallocate frees bandwidth.
        if (availableBandwidthLimit < MBITPS_1)
            return;

        // Ascending priority order decides who is served first when chunks run out and who gets
        // the leftovers first.
        requests.sort (Comparator.comparing (BandwidthAllocationRequest::getPriority));

        Map<String, Long> allocations = ruleAllocationInfo.getAllocations ();

        long chunkSize = MBITPS_1;
        long initialChunkCount = availableBandwidthLimit / MBITPS_1;

        long bandwidthAllocated = 0L;
        int totalWeight = getTotalWeight (requests);

        int loopIndex = 0;
        List<BandwidthAllocationRequest> processingList = new ArrayList<> ();

        // First pass: share the chunks proportionally to request weight, at least one chunk each
        while (availableBandwidthLimit >= chunkSize && (loopIndex < requests.size ()))
        {
            BandwidthAllocationRequest request = requests.get (loopIndex);

            // Proportional share of the chunk count taken at the start, rounded down, but at least
            // one chunk; the cap then limits it to what is still free. Example: 2,000,000 free and
            // three weight-1 requests gives 1 chunk each to the first two, and the third stays
            // unprocessed and queued.
            long chunksAllocated = (request.getWeight ().getValue () * initialChunkCount) / totalWeight;
            if (chunksAllocated == 0L)
                chunksAllocated = 1L;
            chunksAllocated = Math.min (chunksAllocated, availableBandwidthLimit / chunkSize);

            long requestAllocated = (chunksAllocated * chunkSize);

            availableBandwidthLimit -= requestAllocated;
            processingList.add (request);

            allocations.put (request.getRequestUuid (), requestAllocated);
            request.setBandwidthAllocated (requestAllocated);

            loopIndex++;
        }

        if (!processingList.isEmpty ())
        {
            loopIndex = 0;

            // Second pass: hand out the remaining chunks round-robin
            while (availableBandwidthLimit >= chunkSize)
            {
                BandwidthAllocationRequest request = processingList.get (loopIndex);

                long requestAllocated = request.getBandwidthAllocated () + chunkSize;
                availableBandwidthLimit -= chunkSize;

                allocations.put (request.getRequestUuid (), requestAllocated);
                request.setBandwidthAllocated (requestAllocated);

                if (loopIndex == (processingList.size () - 1))
                    loopIndex = 0;
                else
                    loopIndex++;
            }

            for (BandwidthAllocationRequest request : processingList)
            {
                bandwidthAllocated += request.getBandwidthAllocated ();
                request.setProcessed (true);
            }
        }

        if (bandwidthAllocated > 0L)
        {
            // The negative amount takes the total granted in this round off the rule's free
            // bandwidth.
            ruleAllocationInfo.addAvailableBandwidth (- bandwidthAllocated);

            alerter.l7info ("services.bandwidth.throttling.target.processed", ruleAllocationInfo.getRuleName (), bandwidthAllocated, processingList.size ());

            // Only requests granted in this round are woken; the rest keep waiting.
            wakeRequests (requests);
        }
    }

    /**
     * The sum covers every request on the rule, including ones that may end up with nothing this
     * round.
     */
    private int getTotalWeight (List<BandwidthAllocationRequest> requests)
    {
        int weight = 0;

        for (BandwidthAllocationRequest request : requests)
            weight += request.getWeight ().getValue ();

        return weight;
    }

    /**
     * Marks each request processed with a null grant and wakes its waiter, so allocate returns
     * with no bandwidth.
     */
    private void rejectRequests (List<BandwidthAllocationRequest> requests)
    {
        for (BandwidthAllocationRequest request : requests)
        {
            request.setBandwidthAllocated (null);
            request.setProcessed (true);
        }

        wakeRequests (requests);
    }

    /**
     * Unprocessed requests are skipped so their callers keep waiting.
     */
    private void wakeRequests (List<BandwidthAllocationRequest> requests)
    {
        for (BandwidthAllocationRequest request : requests)
        {
            if (request.isProcessed ())
                wakeRequest (request);
        }
    }

    /**
     * A single notify is enough because the allocate caller that queued the request is the only
     * thread waiting on its lock.
     */
    private void wakeRequest (BandwidthAllocationRequest allocationRequest)
    {
        synchronized (allocationRequest.getLOCK ())
        {
            allocationRequest.getLOCK ().notify ();
        }
    }

    /**
     * Only rules that are active or on schedule count. A per-job rule counts only when its target
     * vids contain this target. Among the candidates, the lowest bandwidth limit wins, and any
     * matching per-job rule beats every global one. For example, a matching per-job rule with a
     * 5,000,000 limit is chosen over an active global rule with 2,000,000. Null makes allocate
     * skip the request.
     */
    private Long getAppliedBandwidthRule (String targetVid)
    {
        List<RuleAllocationInfo> perJobRules = new ArrayList<> ();
        List<RuleAllocationInfo> globalRules = new ArrayList<> ();

        for (RuleAllocationInfo ruleInfo : tenantStates.get ().getAllocations ().values ())
        {
            if (!ruleInfo.isActiveOrOnSchedule ())
                continue;

            if (ruleInfo.isGlobal ())
                globalRules.add (ruleInfo);

            else
            {
                if (CollectionUtils.isNotNullAndNotEmpty (ruleInfo.getTargetVids ()) && ruleInfo.getTargetVids ().contains (targetVid))
                    perJobRules.add (ruleInfo);
            }
        }

        // Per-job rules take precedence over global ones
        Long lowestRuleId = getLowestBandwidthRuleId (perJobRules);
        if (lowestRuleId != null)
            return lowestRuleId;

        lowestRuleId = getLowestBandwidthRuleId (globalRules);

        return lowestRuleId;
    }

    /**
     * Sorts the given list in place; since List.sort is stable, equal limits keep the map's
     * iteration order.
     */
    private Long getLowestBandwidthRuleId (List<RuleAllocationInfo> rules)
    {
        if (!rules.isEmpty ())
        {
            rules.sort (Comparator.comparing (RuleAllocationInfo::getBandwidthLimit));

            return rules.get (0).getRuleIdentifier ();
        }

        return null;
    }

    /**
     * Refreshes an existing entry in place so its allocation map and free bandwidth survive the
     * update. A disabled rule first goes through handleRuleRemoved, which wakes its queued
     * requests as skipped and drops its entry.
     */
    private void handleRuleUpdated (BandwidthThrottlingRule rule)
    {
        try
        {
            RuleAllocationInfo ruleAllocation = tenantStates.get ().getAllocations ().get (rule.getId ());
            if (ruleAllocation == null)
            {
                handleRuleCreated (rule);

                return;
            }

            if (BandwidthThrottlingRule.STATE.DISABLED.equals (rule.getState ()))
                handleRuleRemoved (rule);

            // Works on gr.reattach(rule) inside gr.read rather than on the event's object.
            gr.read (() -> {
                BandwidthThrottlingRule ruleLocal = gr.reattach (rule);

                ruleAllocation.setRuleIdentifier (ruleLocal.getId ()).setRuleName (ruleLocal.getName ()).setGlobal (BandwidthThrottlingRule.TYPE.GLOBAL.equals (ruleLocal.getType ())).setBandwidthLimit (ruleLocal.getBandwidthLimitInBytes ());
                // The schedule is kept only while the rule waits on it and is cleared otherwise.
                if (BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals (ruleLocal.getState ()))
                    ruleAllocation.setSchedule (ruleLocal.getSchedule ());
                else
                    ruleAllocation.setSchedule (null);

                // Global rules and per-job rules without targets get an empty set, so
                // getAppliedBandwidthRule never matches them as per-job.
                if (BandwidthThrottlingRule.TYPE.PERJOB.equals (ruleLocal.getType ()) && CollectionUtils.isNotNullAndNotEmpty (ruleLocal.getTargetVids ()))
                    ruleAllocation.setTargetVids (new HashSet<> (ruleLocal.getTargetVids ()));
                else
                    ruleAllocation.setTargetVids (Collections.emptySet ());
            });
        }
        catch (Throwable t)
        {
            alerter.error (t);
        }
    }

    /**
     * Disabled rules get no entry, so nothing can bind to them. put replaces any entry under the
     * same id, which lets tenantEnable rebuild the map.
     */
    private void handleRuleCreated (BandwidthThrottlingRule rule)
    {
        try
        {
            gr.read (() -> {
                BandwidthThrottlingRule ruleLocal = gr.reattach (rule);

                if (BandwidthThrottlingRule.STATE.DISABLED.equals (ruleLocal.getState ()))
                    return;

                RuleAllocationInfo ruleAllocation = new RuleAllocationInfo (ruleLocal.getBandwidthLimitInBytes ()).setRuleIdentifier (ruleLocal.getId ()).setRuleName (ruleLocal.getName ()).setGlobal (BandwidthThrottlingRule.TYPE.GLOBAL.equals (ruleLocal.getType ()));
                if (BandwidthThrottlingRule.STATE.WAITING_ON_SCHEDULE.equals (ruleLocal.getState ()))
                    ruleAllocation.setSchedule (ruleLocal.getSchedule ());

                if (BandwidthThrottlingRule.TYPE.PERJOB.equals (ruleLocal.getType ()) && CollectionUtils.isNotNullAndNotEmpty (ruleLocal.getTargetVids ()))
                    ruleAllocation.setTargetVids (new HashSet<> (ruleLocal.getTargetVids ()));

                tenantStates.get ().getAllocations ().put (ruleLocal.getId (), ruleAllocation);
            });
        }
        catch (Throwable t)
        {
            alerter.error (t);
        }
    }

    /**
     * Queued requests bound to the rule are marked skipped with a null grant and woken so allocate
     * returns. Grants already handed out go with the removed entry, so deallocate no longer finds
     * them.
     */
    private void handleRuleRemoved (BandwidthThrottlingRule rule)
    {
        try
        {
            BandwidthAllocationStateHolder state = tenantStates.get ();

            Long ruleId = rule.getId ();

            List<BandwidthAllocationRequest> requests = state.getRequests ();
            Iterator<BandwidthAllocationRequest> iterator = requests.iterator ();

            while (iterator.hasNext ())
            {
                BandwidthAllocationRequest allocationRequest = iterator.next ();

                if (allocationRequest.getRuleIdentifier ().equals (ruleId))
                {
                    allocationRequest.setSkipped (true).setBandwidthAllocated (null).setProcessed (true);
                    wakeRequest (allocationRequest);

                    iterator.remove ();
                }
            }

            state.getAllocations ().remove (ruleId);

            alerter.l7info ("services.bandwidth.throttling.rule.allocation.removed", ruleId);
        }
        catch (Throwable t)
        {
            alerter.error (t);
        }
    }

    /**
     * Built under LOCK and logged after LOCK is released; tenants with neither queued requests nor
     * rules are left out, and nothing is logged when every tenant is empty.
     */
    private void runPeriodicStatisticsDump ()
    {
        String dump = "";

        synchronized (LOCK)
        {
            HashMap<String, BandwidthAllocationStateHolder> copy = tenantStates.getCopy ();

            for (String tid : copy.keySet ())
            {
                BandwidthAllocationStateHolder state = copy.get (tid);
                List<BandwidthAllocationRequest> requests = state.getRequests ();
                Map<Long, RuleAllocationInfo> allocations = state.getAllocations ();

                if (requests.isEmpty () && allocations.isEmpty ())
                    continue;

                String requestDump = "";

                for (BandwidthAllocationRequest request : requests)
                    requestDump += "\r\n" + request;

                if (!requestDump.isEmpty ())
                    requestDump += "\r\n";

                String allocationDump = "";
                for (RuleAllocationInfo allocation : allocations.values ())
                    allocationDump += "\r\n" + allocation;

                dump += Lang.get ("services.bandwidth.throttling.dump.line", tid, requests.size (), requestDump, allocationDump);
            }
        }

        if (!dump.isEmpty ())
            alerter.l7info ("services.bandwidth.throttling.dump", dump);
    }
}
