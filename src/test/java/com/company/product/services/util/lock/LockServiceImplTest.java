package com.company.product.services.util.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.util.lock.LockService.LOCK_TYPE;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

public class LockServiceImplTest {

    private static final LockOwner OWNER = LockOwner.create("test");

    private LockServiceImpl service;

    @Before
    public void setUp() throws Exception {
        service = new LockServiceImpl();
        Alerter quiet = (Alerter) Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class[]{Alerter.class},
                (proxy, method, args) -> null);
        Field alerter = LockServiceImpl.class.getDeclaredField("alerter");
        alerter.setAccessible(true);
        alerter.set(service, quiet);
    }

    private static LockRequest exclusive(String key) {
        return LockRequest.exclusive(key, OWNER, 0, 0, LOCK_REASON.EDIT);
    }

    private LockResult lockInOtherThread(LockRequest request) throws Exception {
        AtomicReference<LockResult> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(service.lock(request)));
        thread.start();
        thread.join();
        return result.get();
    }

    @Test
    public void exclusiveLockBlocksOtherThreadsUntilEveryReferenceIsReleased() throws Exception {
        LockResult first = service.lock(exclusive("item"));
        LockResult again = service.lock(exclusive("item"));
        assertTrue(first.granted() && again.granted());

        assertTrue(lockInOtherThread(exclusive("item")).notGranted());
        service.unlock(again);
        assertTrue("one reference is still held", lockInOtherThread(exclusive("item")).notGranted());
        service.unlock(first);
        assertTrue(lockInOtherThread(exclusive("item")).granted());
    }

    @Test
    public void refusedLockNamesTheRunningJobThatHoldsIt() throws Exception {
        LockRequest run = LockRequest.exclusive("item", LockOwner.create("job 1"), 0, 0, LOCK_REASON.RUN);
        assertTrue(service.lock(run).granted());
        assertTrue(service.isLockedExclusive(run.getType(), run.getId()));
        assertFalse(service.isLockedShared(run.getType(), run.getId()));

        LockResult blocked = lockInOtherThread(exclusive("item"));
        assertTrue(blocked.notGranted());
        assertEquals("job 1", blocked.getFirstBlockingLockInfo().getLockOwner().getName());
        assertEquals(LOCK_REASON.RUN, blocked.getFirstBlockingLockInfo().getLockReason());
        assertTrue(LockUtils.isLockedByJobRun(service.getLockedStatus(run.getType(), run.getId())));
    }

    @Test
    public void lockingSeveralObjectsIsAllOrNothing() throws Exception {
        assertTrue(lockInOtherThreadAndKeep(exclusive("b")));
        LockContainer both = service.lock(Arrays.asList(exclusive("a"), exclusive("b")), null);
        assertTrue(both.notGranted());
        assertTrue(both.getLocks().isEmpty());
        assertTrue("a stays free", lockInOtherThread(exclusive("a")).granted());
    }

    @Test
    public void replacingAnUnknownTimedLockWaitsForTheHolderToRelease() throws Exception {
        LockRequest item = exclusive("item");
        LockResult held = lockInOtherThread(item);
        assertTrue(held.granted());
        Thread holder = new Thread(() -> {
            Utils.sleepPeacefully(300);
            service.unlock(held);
        });
        holder.start();

        LockResult replaced = service.replaceTimedLock("unknown", item.getType(), item.getId(), LOCK_TYPE.EXCLUSIVE, OWNER, LOCK_REASON.EDIT);
        holder.join();
        assertTrue("the holder released while this call waited between retries", replaced.granted());
    }

    /**
     * Takes the lock in a thread that ends, so the lock stays held by a thread other than this one.
     */
    private boolean lockInOtherThreadAndKeep(LockRequest request) throws Exception {
        return lockInOtherThread(request).granted();
    }
}
