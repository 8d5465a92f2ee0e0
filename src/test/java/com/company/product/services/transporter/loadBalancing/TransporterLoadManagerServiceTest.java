/*
 * Tests the manager that grants units of load on transporters to tasks and job runs. A request
 * that fits is granted at once; otherwise it waits up to its timeout in seconds and ends
 * TIMED_OUT, CANCELLED or STOPPED. Capacities come from an overridden getCapacity, and waiting
 * requests run on other threads via CompletableFuture, with a 300 ms pause so they are queued
 * before the test goes on. After freeing load the test calls processWaiting and
 * processWaitingOthers itself to hand out the room.
 */
package com.company.product.services.transporter.loadBalancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class TransporterLoadManagerServiceTest {

    private static final long T1 = 1L;
    private static final long T2 = 2L;

    private TransporterLoadManagerService service;

    /**
     * Transporter 1: load factor 3, additional 1. Transporter 2: load factor 2, no additional.
     */
    @Before
    public void setUp() {
        service = new TransporterLoadManagerService() {
            @Override
            protected int[] getCapacity(Long transporterId) {
                // Returns {load factor, additional factor}: T1 takes 3 units plus 1 more for high
                // priority only, and every other id, T2 included, takes 2 with none extra.
                return transporterId == T1 ? new int[]{3, 1} : new int[]{2, 0};
            }
        };
        // The proxy returns null from every Alerter method.
        service.alerter = (Alerter) Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class}, (proxy, method, args) -> null);
    }

    private static Map<Long, LoadDetailsRequestHolder> load(long transporterId, int units) {
        Map<Long, LoadDetailsRequestHolder> map = new HashMap<>();
        // Each request is one GENERIC_TASK entry of the given units on one transporter; maps from
        // several calls can be merged into one request spanning transporters.
        map.put(transporterId, new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, units)));
        return map;
    }

    private AssignLoadResponse assign(long transporterId, int units, Integer timeoutSeconds, boolean highPriority) {
        // The null stop check means only the timeout or a cancel can end a wait.
        return service.assignNonJobLoad(new RequestDescription("task", 1L), timeoutSeconds, null, load(transporterId, units), highPriority);
    }

    private CompletableFuture<AssignLoadResponse> assignLater(long transporterId, int units, Integer timeoutSeconds) throws InterruptedException {
        // Runs on the common pool; the 300 ms pause lets the request reach the waiting queue, so
        // the queue follows the order of assignLater calls.
        CompletableFuture<AssignLoadResponse> future = CompletableFuture.supplyAsync(() -> assign(transporterId, units, timeoutSeconds, false));
        Thread.sleep(300L);
        return future;
    }

    @Test
    public void loadFactorBoundsTheLoadAndOnlyHighPriorityTasksUseTheAdditionalFactor() {
        // On T1, 3 normal units fill the load factor, so one more normal unit times out; a
        // high-priority unit uses the additional 1 for a total of 4, after which even high
        // priority times out.
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, assign(T1, 3, 1, false).getResult());
        assertEquals(AssignLoadResponse.RESULT.TIMED_OUT, assign(T1, 1, 1, false).getResult());
        AssignLoadResponse recovery = assign(T1, 1, 1, true);
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, recovery.getResult());
        assertEquals(4, service.getSummary(new TransporterHost().setId(T1)).getTotalLoad());
        assertEquals(AssignLoadResponse.RESULT.TIMED_OUT, assign(T1, 1, 1, true).getResult());
    }

    @Test
    public void taskLargerThanTheTransporterRunsAloneOnceItIsIdle() throws Exception {
        // 5 units exceed T2's factor of 2 yet are granted because T2 is idle; then not even 1 unit
        // fits beside them.
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, assign(T2, 5, 1, false).getResult());
        assertEquals("nothing else fits beside it", AssignLoadResponse.RESULT.TIMED_OUT, assign(T2, 1, 1, false).getResult());
    }

    @Test
    public void freedLoadWakesWaitingTasksInOrderAndHeldBackTasksRunAfterThem() throws Exception {
        // first holds 2 of T1's 3 units, so big must wait; small would fit beside first but stays
        // queued behind big.
        AssignLoadResponse first = assign(T1, 2, 5, false);
        CompletableFuture<AssignLoadResponse> big = assignLater(T1, 2, 5);
        // fits beside the first task, but waits behind the big one
        CompletableFuture<AssignLoadResponse> small = assignLater(T1, 1, 5);
        assertFalse(big.isDone());
        assertFalse("held back behind a waiting task", small.isDone());
        assertEquals(2, service.getLoadStatus().getWaitingTasks());

        // Freeing first's 2 units lets big and then small in, leaving 2 + 1 = 3 units in use.
        assertTrue(service.removeLoad(first.getRequestId(), true));
        service.processWaiting();
        service.processWaitingOthers();

        assertEquals(AssignLoadResponse.RESULT.SATISFIED, big.get(5, TimeUnit.SECONDS).getResult());
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, small.get(5, TimeUnit.SECONDS).getResult());
        assertEquals(3, service.getSummary(new TransporterHost().setId(T1)).getTotalLoad());
    }

    @Test
    public void taskOnTwoTransportersWaitsUntilBothHaveRoom() throws Exception {
        // T2 is full, so a request for 1 unit on each of T1 and T2 times out, and it must keep
        // nothing on T1, which therefore has no summary at all.
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, assign(T2, 2, 1, false).getResult());
        Map<Long, LoadDetailsRequestHolder> both = load(T1, 1);
        both.putAll(load(T2, 1));
        assertEquals(AssignLoadResponse.RESULT.TIMED_OUT,
                service.assignNonJobLoad(new RequestDescription("copy", 2L), 1, null, both, false).getResult());
        assertEquals("nothing was taken on the free transporter", null, service.getSummary(new TransporterHost().setId(T1)));
    }

    @Test
    public void jobWithLimitedLoadHoldsNoMoreThanItsLimitOnATransporter() {
        // Registers job 7 with two tasks and 1 as third argument; the first task gets 1 unit on T1
        // and the second is refused although T1 still has 2 free, so the job holds at most 1
        // there.
        List<LoadResult> results = service.registerJobRun(7L, false, 1,
                Arrays.asList(new RequestDescription("vm1", 11L), new RequestDescription("vm2", 12L)), null);
        assertEquals(AssignLoadResponse.RESULT.SATISFIED,
                service.assignJobLoad(results.get(0), 1, null, load(T1, 1), false, null).getResult());
        assertEquals(AssignLoadResponse.RESULT.TIMED_OUT,
                service.assignJobLoad(results.get(1), 1, null, load(T1, 1), false, null).getResult());
        assertEquals(Collections.singletonList(7L), service.getAssignedJobs(new TransporterHost().setId(T1)));

        // Unregistering drops the job's load, so T1 again grants its full 3 units.
        service.unregisterJobRun(7L);
        assertTrue(service.getAssignedJobs(new TransporterHost().setId(T1)).isEmpty());
        assertEquals(AssignLoadResponse.RESULT.SATISFIED, assign(T1, 3, 1, false).getResult());
    }

    @Test
    public void waitingTaskEndsWhenCancelledOrStopped() throws Exception {
        // T2 is filled with 2 units, so the job task for 1 unit waits until cancelTask ends it; a
        // second cancel finds nothing left.
        assign(T2, 2, 5, false);
        LoadResult waiting = service.registerJobRun(8L, false, null, Collections.singletonList(new RequestDescription("vm", 21L)), null).get(0);
        CompletableFuture<AssignLoadResponse> cancelled = CompletableFuture.supplyAsync(
                () -> service.assignJobLoad(waiting, 10, null, load(T2, 1), false, null));
        Thread.sleep(300L);
        assertTrue(service.cancelTask(waiting.getRequestId()));
        assertEquals(AssignLoadResponse.RESULT.CANCELLED, cancelled.get(5, TimeUnit.SECONDS).getResult());
        assertFalse("nothing left to cancel", service.cancelTask(waiting.getRequestId()));

        // The stop check reads a one-element array the test flips once the task is waiting; the
        // wait then ends with STOPPED inside the 5 second get rather than the 10 second timeout.
        boolean[] stopped = {false};
        CompletableFuture<AssignLoadResponse> stoppedTask = CompletableFuture.supplyAsync(
                () -> service.assignNonJobLoad(new RequestDescription("task", 3L), 10, () -> stopped[0], load(T2, 1), false));
        Thread.sleep(300L);
        stopped[0] = true;
        assertEquals(AssignLoadResponse.RESULT.STOPPED, stoppedTask.get(5, TimeUnit.SECONDS).getResult());
    }
}
