/*
 * Keeps an in-memory, per-tenant table of shared and exclusive locks on objects identified by a
 * type and a numeric id, and hands out LockResult handles whose uuid is later used to refresh,
 * convert or release them. Every read and write of the tables happens inside the single LOCK
 * monitor, which spans all tenants. Acquisition goes through lockSingle or lockMultiple: a canLock
 * check finds a conflicting holder, doLocking records the grant, and on conflict the caller sleeps
 * outside the monitor and retries. Release goes through unlock(String) and deleteLock. The expiry
 * task that tenantEnable schedules for the master tenant also releases locks through deleteLock,
 * and the same call schedules a periodic state dump.
 */
package com.company.product.services.util.lock;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.event.ObjectLockedEvent;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements both the lock API and the tenant lifecycle hooks, so a tenant's lock state is dropped
 * when that tenant is disabled or removed.
 */
@Service
public class LockServiceImpl implements LockService, TenantLifecycleAware {
    /**
     * Receives every log line and the locked and unlocked events of this service; failures while
     * using it are reported back to it through error.
     */
    @Autowired
    @Qualifier("AlerterLocking")
    private Alerter alerter;

    @Autowired
    private EventService eventService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Single monitor guarding every tenant's LockHolder. Methods nest synchronized blocks on it
     * freely because Java monitors are reentrant, so the canLock and isLocked helpers can be
     * called from inside other locked sections.
     */
    private final Object LOCK = new Object();
    /**
     * One LockHolder per tenant. initialValue supplies an empty holder the first time a tenant's
     * state is requested, and remove(tid) discards it on tenant disable or removal.
     */
    private TenantLocal<LockHolder> locks = new TenantLocal<LockHolder>() {
        @Override
        protected LockHolder initialValue() {
            return new LockHolder();
        }
    };

    /**
     * Cap on the accumulated dump text, 256 * 1024 = 262144 characters; tenants reached after the
     * cap is passed are left out of that dump.
     */
    private static final long MAX_STATISTICS_LOG_SIZE = 256 * 1024L;

    /**
     * Three indexes over the same LockMetadata objects: each granted lock sits in uuidToLock and
     * in either exclusiveLocks or sharedLocks, keyed by its type and id.
     */
    private class LockHolder {
        /**
         * At most one exclusive holder per type and id; re-entry increments that holder's
         * reference count instead of adding a second entry.
         */
        private final Map<HasTypeId, Map<Long, LockMetadata>> exclusiveLocks = new HashMap<>(20);
        /**
         * Any number of shared holders per type and id, each with its own LockResult. deleteLock
         * removes the id key when its set empties, so a present key means a non-empty set.
         */
        private final Map<HasTypeId, Map<Long, Set<LockMetadata>>> sharedLocks = new HashMap<>(20);
        /**
         * Lookup by lock uuid, used by unlock, refresh, replaceTimedLock and the expiry scan.
         */
        private Map<String, LockMetadata> uuidToLock = new HashMap<>(20);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant's enable schedules the background tasks; those tasks walk all
        // tenants themselves through eachTenantNoException.
        if (request.isMasterTenant()) {
            // Routes ObjectLockedEvent and ObjectUnlockedEvent through the locking alerter.
            eventService.setCustomAlerterFor(alerter, ObjectLockedEvent.class, ObjectUnlockedEvent.class);
            String expireTaskName = Lang.get("services.locking.task.kill");
            // Expiry scan every 5 seconds, silenced, queued to run as the master system account.
            Schedule expireTaskSchedule = Schedule.createPeriodical(UUID.randomUUID(), expireTaskName, ScheduleConstants.EveryType.SECOND, 5, null)
                    .beSilent();
            taskExecutorService.queueUnique(expireTaskName, BasicAccountInfo.createMasterSystem(), expireTaskSchedule, (TaskClosure) factory -> runKillExpired());
            String reportTaskName = Lang.get("services.locking.task.kill");
            // Statistics dump every 5 minutes, also silenced and run as the master system account.
            Schedule reportTaskSchedule = Schedule.createPeriodical(UUID.randomUUID(), expireTaskName, ScheduleConstants.EveryType.MINUTE, 5, null)
                    .beSilent();
            taskExecutorService.queueUnique(reportTaskName, BasicAccountInfo.createMasterSystem(), reportTaskSchedule, (TaskClosure) factory -> runPeriodicStatisticsDump());
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        removeAllTenantData(request.getTid());
    }

    /**
     * Discards the tenant's whole LockHolder without going through deleteLock, so no unlocked
     * events are sent for the dropped locks. It runs under LOCK so an expiry or dump pass never
     * sees the holder mid-removal.
     */
    private void removeAllTenantData(String tid) {
        synchronized (LOCK) {
            locks.remove(tid);
        }
    }

    /**
     * True when the id has an exclusive holder or at least one shared holder; both checks run
     * under one LOCK hold, so they see the same state.
     */
    @Override
    public boolean isLocked(HasTypeId type, Long checkedId) {
        boolean locked;

        synchronized (LOCK) {
            locked = isLockedShared(type, checkedId) || isLockedExclusive(type, checkedId);
        }

        return locked;
    }

    @Override
    public boolean isLocked(Identifiable object) {
        boolean locked;

        synchronized (LOCK) {
            locked = isLockedShared(object) || isLockedExclusive(object);
        }

        return locked;
    }

    @Override
    public boolean isLockedShared(HasTypeId type, Long checkedId) {
        boolean locked;

        synchronized (LOCK) {
            Map<Long, Set<LockMetadata>> readerLocks = locks.get().sharedLocks.get(type);

            // Relies on deleteLock removing emptied id sets, so containsKey alone means a live
            // shared lock.
            locked = readerLocks != null && readerLocks.containsKey(checkedId);
        }

        return locked;
    }

    @Override
    public boolean isLockedShared(Identifiable object) {
        // Resolves the object's type through InventoryTypeService and delegates to the type-and-id
        // overload.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);

        return isLockedShared(typeInfo.getType(), object.getId());
    }

    @Override
    public boolean isLockedExclusive(HasTypeId type, Long checkedId) {
        boolean locked;

        synchronized (LOCK) {
            Map<Long, LockMetadata> writerLocks = locks.get().exclusiveLocks.get(type);

            locked = writerLocks != null && writerLocks.containsKey(checkedId);
        }

        return locked;
    }

    @Override
    public boolean isLockedExclusive(Identifiable object) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);

        return isLockedExclusive(typeInfo.getType(), object.getId());
    }

    @Override
    public LockedStatus getLockedStatus(HasTypeId type, Long id) {
        LockedStatus status;

        // Both flags can be true at once, because canLockShared lets the thread holding the
        // exclusive lock also take a shared one. The exclusive reason then takes precedence over
        // the shared ones, and an unlocked id yields an empty reason set through firstNonNull.
        synchronized (LOCK) {
            boolean isLockShared = isLockedShared(type, id);
            boolean isLockExclusive = isLockedExclusive(type, id);
            Set<LOCK_REASON> lockReasons = null;

            if (isLockExclusive) {
                LockMetadata lockMetadata = locks.get().exclusiveLocks.get(type).get(id);
                LOCK_REASON lockReason = lockMetadata.getLockResult().getLockReason();
                lockReasons = Collections.singleton(lockReason);
            } else if (isLockShared) {
                Set<LockMetadata> lockMetadataSet = locks.get().sharedLocks.get(type).get(id);
                // Collects the distinct reasons of all shared holders on the id.
                lockReasons = lockMetadataSet.stream().map(item -> item.getLockResult().getLockReason()).collect(Collectors.toSet());
            }

            status = new LockedStatus(isLockShared, isLockExclusive, ObjectUtils.firstNonNull(lockReasons, Collections.emptySet()));
        }

        return status;
    }

    @Override
    public LockedStatus getLockedStatus(Identifiable object) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);

        return getLockedStatus(typeInfo.getType(), object.getId());
    }

    @Override
    public LockResult lock(LockRequest request) {
        // Passes every field of the request through, including its expiry, retry policy, thread
        // binding and silent flag.
        return lockSingle(request.getType(), request.getLockType(), request.getId(), request.getOwner(),
                request.getExpires(), request.getRetryPolicy(), request.isBindToThread(), request.getLockReason(), request.isSilent());
    }

    @Override
    public LockContainer lock(List<LockRequest> request, @N LockRetryPolicy policy) {
        // Without an explicit policy, the first request's retry policy governs the whole batch. An
        // empty list still reaches lockMultiple, which grants an empty container at once.
        if (policy == null && !request.isEmpty()) {
            policy = request.get(0).getRetryPolicy();
        }
        return lockMultiple(request, policy);
    }

    @Override
    public LockResult lock(HasTypeId type, Long id, LockOwner owner, LOCK_REASON lockReason) {
        // Exclusive, thread-bound, no expiry and not silent. The null policy makes lockSingle use
        // its defaults of 3 retries, 2000 ms apart.
        return lockSingle(type, LOCK_TYPE.EXCLUSIVE, id, owner, null, null, true, lockReason, false);
    }

    @Override
    public LockContainer lock(HasTypeId type, Collection<Long> idList, LockOwner owner, LOCK_REASON lockReason) {
        // Builds one exclusive request per id and locks them all-or-nothing with the default
        // policy. A duplicate id with no conflicting holder is granted twice, as a recursive
        // exclusive lock on the same entry.
        List<LockRequest> requests = new ArrayList<>(idList.size());
        for (Long id : idList) {
            requests.add(LockRequest.exclusive(type, id, owner, true, lockReason));
        }

        return lockMultiple(requests, null);

    }

    @Override
    public LockResult lock(HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason, @N Long expires) {
        // Same defaults as the overload above, but with a caller-chosen lock type and an optional
        // expiry.
        return lockSingle(type, lockType, id, owner, expires,  null, true, lockReason, false);
    }

    @Override
    public LockResult lock(Identifiable object, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason, @N Long expires) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);

        return lockSingle(typeInfo.getType(), lockType, object.getId(), owner, expires,null, true, lockReason, false);
    }

    @Override
    public LockResult lock(Identifiable object, LockOwner owner, LOCK_REASON lockReason) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);

        return lockSingle(typeInfo.getType(), LOCK_TYPE.EXCLUSIVE, object.getId(), owner, null, null, true, lockReason, false);
    }

    /**
     * Returns the lock that blocks a shared request, or null when the request may proceed. Other
     * shared holders never block; only an exclusive lock does. For a thread-bound request, an
     * exclusive lock does not block when isSameThread matches the current thread id, while an
     * unbound request is blocked by any exclusive lock on the id.
     */
    private LockMetadata canLockShared(HasTypeId type, Long id, boolean willBindToThread) {
        synchronized (LOCK) {
            // Unbound requests pass a null thread id, and the short-circuit means isSameThread is
            // not consulted for them.
            Long tid = willBindToThread ? Thread.currentThread().getId() : null;
            Map<Long, LockMetadata> exclusiveLocks = locks.get().exclusiveLocks.get(type);

            if (exclusiveLocks != null && exclusiveLocks.containsKey(id) && (!willBindToThread || !exclusiveLocks.get(id).isSameThread(tid))) {
                return exclusiveLocks.get(id);
            }

            return null;
        }
    }

    /**
     * Blocked by a foreign exclusive lock exactly as in canLockShared, and also by shared holders.
     * An unbound request is blocked by any shared holder, and a bound one only by a holder for
     * which isSameThread fails. A thread whose only shared locks on the id are its own may
     * therefore take the exclusive lock too.
     */
    private LockMetadata canLockExclusive(HasTypeId type, Long id, boolean willBindToThread) {
        synchronized (LOCK) {
            Long tid = willBindToThread ? Thread.currentThread().getId() : null;
            Map<Long, LockMetadata> exclusiveLocks = locks.get().exclusiveLocks.get(type);
            Map<Long, Set<LockMetadata>> sharedLocks = locks.get().sharedLocks.get(type);

            if (exclusiveLocks != null && exclusiveLocks.containsKey(id) && (!willBindToThread || !exclusiveLocks.get(id).isSameThread(tid))) {
                return exclusiveLocks.get(id);
            }

            if (sharedLocks != null && sharedLocks.containsKey(id)) {
                if (!willBindToThread) {
                    // Calls next() without a hasNext check, relying on deleteLock removing emptied
                    // sets; which holder is reported follows HashSet iteration order.
                    return sharedLocks.get(id).iterator().next();
                }

                for (LockMetadata lm : sharedLocks.get(id)) {
                    if (!lm.isSameThread(tid)) {
                        return lm;
                    }
                }
            }

            return null;
        }
    }

    private LockResult lockSingle(HasTypeId type, LOCK_TYPE lockType, Long id, LockOwner owner,
                                  @N Long expires, @N LockRetryPolicy policy,
                                  boolean bindToThread, @N LOCK_REASON lockReason, boolean silent) {
        // Negative policy values are clamped to 0. With the defaults there are up to four attempts
        // and three sleeps, about 6 seconds of waiting; with a count of 0 there is one attempt and
        // no sleep.
        int retry = policy == null ? 3 : Math.max(policy.getCount(), 0);
        int delay = policy == null ? 2000 : Math.max(policy.getDelay(), 0);
        int tried = 0;
        StopListener stopListener = policy == null ? null : policy.getStopListener();
        LockMetadata firstBlockingLock = null;

        do {
            // The check and the grant happen in one LOCK hold, so no other thread can take a
            // conflicting lock between them.
            synchronized (LOCK) {
                firstBlockingLock = LOCK_TYPE.SHARED.equals(lockType)
                        ? canLockShared(type, id, bindToThread)
                        : canLockExclusive(type, id, bindToThread);

                if (firstBlockingLock == null) {
                    LockResult result = doLocking(type, lockType, id, owner, expires, bindToThread, lockReason, silent);
                    // A null id passes the conflict check but is rejected by doLocking, so such a
                    // request goes through every attempt before the rejection below.
                    if (result.granted()) {
                        return result;
                    }
                }
            }

            // Counted after each failed attempt, so the budget counts retries, not attempts; a
            // stop listener that has fired ends the loop before the sleep.
            if (++tried > retry || stopListener != null && stopListener.isStopped()) {
                break;
            }

            // Sleeps outside the monitor so other threads can release locks in the meantime. The
            // loop condition calls Thread.interrupted(), which also clears the thread's interrupt
            // flag.
            Utils.sleepPeacefully(delay);

        } while (!Thread.interrupted() && (stopListener == null || !stopListener.isStopped()));

        // Reports the owner and reason of the holder seen in the last attempt. When nothing
        // blocked, as with a null id, the rejection carries no blocking info.
        LockResult lockResult = firstBlockingLock == null ? null : firstBlockingLock.getLockResult();
        BlockingLockInfo firstBlockingLockInfo = lockResult == null ? null
                : new BlockingLockInfo(lockResult.getOwner(), lockResult.getLockReason());

        return LockResult.rejectLock(type, id, lockType, owner, lockReason, firstBlockingLockInfo);
    }

    /**
     * All-or-nothing variant of lockSingle, with the same retry, sleep and stop rules. Each
     * attempt first checks every request and stops at the first conflict, and only if none
     * conflicts grants them in order. Expiry is not taken from the requests, so every lock granted
     * here has none.
     */
    private LockContainer lockMultiple(List<LockRequest> requests, @N LockRetryPolicy policy) {
        int retry = policy == null ? 3 : Math.max(policy.getCount(), 0);
        int delay = policy == null ? 2000 : Math.max(policy.getDelay(), 0);
        int tried = 0;
        StopListener stopListener = policy == null ? null : policy.getStopListener();
        LockMetadata firstBlockingLock = null;

        do {
            synchronized (LOCK) {
                boolean exists = false;
                // Reset on each attempt, so the returned blocking info describes the latest
                // attempt only.
                firstBlockingLock = null;

                // Checks run against the state before any of this batch is granted, so requests
                // within one batch never block each other.
                for (LockRequest request : requests) {
                    firstBlockingLock = LOCK_TYPE.SHARED.equals(request.getLockType())
                            ? canLockShared(request.getType(), request.getId(), request.isBindToThread())
                            : canLockExclusive(request.getType(), request.getId(), request.isBindToThread());

                    if (firstBlockingLock != null) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    List<LockResult> locks = new ArrayList<>(requests.size());
                    boolean lockedAll = true;

                    for (LockRequest request : requests) {
                        LockResult result = doLocking(request.getType(), request.getLockType(), request.getId(),
                                request.getOwner(), null, request.isBindToThread(), request.getLockReason(), request.isSilent());

                        // A rejection in this pass (a null id) releases the locks granted so far
                        // before retrying, so a partial batch is never returned.
                        if (!result.granted()) {
                            // Calls unlock(Collection) while LOCK is held; reentrancy lets the
                            // nested synchronized block proceed.
                            unlock(locks);
                            lockedAll = false;
                            break;
                        }

                        locks.add(result);
                    }

                    if (lockedAll) {
                        // Success returns every granted LockResult with no blocking info.
                        return new LockContainer(locks, null);
                    }
                }
            }

            if (++tried > retry || stopListener != null && stopListener.isStopped()) {
                break;
            }

            Utils.sleepPeacefully(delay);

        } while (!Thread.interrupted() && (stopListener == null || !stopListener.isStopped()));

        BlockingLockInfo blockingLockInfo = null;

        if (firstBlockingLock != null) {
            blockingLockInfo = new BlockingLockInfo(firstBlockingLock.getLockResult().getOwner(),
                    firstBlockingLock.getLockResult().getLockReason());
        }

        // Failure returns an empty lock list plus the first blocker of the last attempt, if there
        // was one.
        return new LockContainer(Collections.emptyList(), blockingLockInfo);
    }

    /**
     * Records a grant the caller has already checked for conflicts; it makes no conflict check
     * itself and runs with LOCK held, as both of its callers ensure.
     */
    private LockResult doLocking(HasTypeId type, LOCK_TYPE lockType, Long id, LockOwner owner, @N Long expires,
                                 boolean bindToThread, LOCK_REASON lockReason, boolean silent) {
        if (!silent) {
            logInfo("services.locking.start", String.valueOf(lockType), String.valueOf(type), String.valueOf(id),
                    String.valueOf(owner), String.valueOf(expires), String.valueOf(bindToThread), String.valueOf(lockReason));
        }

        // A null id is rejected with no blocking info, and nothing is recorded.
        if (id == null) {
            LockResult result = LockResult.rejectLock(type, id, lockType, owner, lockReason, null);

            if (!silent) {
                logInfo("services.locking.finish", String.valueOf(result));
            }

            return result;
        }

        LockMetadata lm;
        boolean isRecursive = false;

        if (LOCK_TYPE.EXCLUSIVE.equals(lockType)) {
            // The per-type map is created on first use and kept afterwards, even when deleteLock
            // empties it.
            if (!locks.get().exclusiveLocks.containsKey(type)) {
                locks.get().exclusiveLocks.put(type, new HashMap<Long, LockMetadata>(5));
            }
            lm = locks.get().exclusiveLocks.get(type).get(id);

            if (lm == null) {
                LockResult lr = LockResult.acceptLock(type, lockType, id, owner, lockReason);
                // A new exclusive entry carries its expiry, the current thread id when bound, and
                // the silent flag, and is indexed by its LockResult's uuid.
                lm = new LockMetadata(lr, expires, bindToThread ? Thread.currentThread().getId() : null, silent);

                locks.get().exclusiveLocks.get(type).put(id, lm);
                locks.get().uuidToLock.put(lr.getUuid(), lm);
            } else {
                // An existing entry means re-entry: the reference count grows and the existing
                // LockResult is returned, with its original uuid, owner and reason; the expiry and
                // reason of this request are not recorded.
                lm.incRefCount();
                isRecursive = true;

                if (!silent) {
                    logInfo("services.locking.inc.ref", lm.getRefCount(), owner == null ? Lang.get("common.na") : owner.getName(), lm.toString());
                }
            }
        } else {
            Map<Long, Set<LockMetadata>> readersMap = locks.get().sharedLocks.get(type);

            if (readersMap == null) {
                locks.get().sharedLocks.put(type, readersMap = new HashMap<>(5));
            }

            if (!readersMap.containsKey(id)) {
                readersMap.put(id, new HashSet<LockMetadata>(5));
            }

            // Each shared grant gets its own LockResult and entry, so two shared locks on one id
            // have distinct uuids and are released separately.
            LockResult lr = LockResult.acceptLock(type, lockType, id, owner, lockReason);
            lm = new LockMetadata(lr, expires, bindToThread ? Thread.currentThread().getId() : null, silent);

            readersMap.get(id).add(lm);
            locks.get().uuidToLock.put(lr.getUuid(), lm);
        }

        if (!silent) {
            // Event failures are caught and reported to the alerter, so the lock already recorded
            // stays granted.
            try {
                alerter.eventInfo(EventConstants.SOURCE.LOCK_SERVICE, new ObjectLockedEvent(lm, owner, isRecursive));
            } catch (Throwable t) {
                alerter.error(t);
            }

            logInfo("services.locking.finish", String.valueOf(lm));
        }

        return lm.getLockResult();
    }

    /**
     * Scans each tenant's uuid index under LOCK and releases locks whose expiry lies before the
     * time taken at the start of the pass.
     */
    private void runKillExpired() {
        DateTime now = DatetimeUtils.getCurrentDatetime();

        synchronized (LOCK) {
            locks.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    LockHolder lockHolder = locks.get();
                    Map<String, LockMetadata> uuidToLock = lockHolder.uuidToLock;

                    // Uses an explicit iterator so entries can be removed with iterator.remove
                    // while iterating, without a ConcurrentModificationException.
                    for (Iterator<String> iterator = uuidToLock.keySet().iterator(); iterator.hasNext(); ) {
                        String lockUuid = iterator.next();
                        LockMetadata lm = uuidToLock.get(lockUuid);

                        // Locks with a null expiry are never released here.
                        if (lm.getExpires() != null && now.isAfter(lm.getExpires())) {
                            LockResult lockResult = lm.getLockResult();

                            logWarn("services.locking.expired", lockResult.getType(), lockResult.getId());

                            // An exclusive lock with references remaining stays indexed after one
                            // decrement, and each following pass decrements it again while it is
                            // still past its expiry.
                            if (deleteLock(lm)) {
                                iterator.remove();
                            }
                        }
                    }
                    return null;
                }
            });
        }
    }

    private void runPeriodicStatisticsDump() {
        // The text is kept in a one-element array because the anonymous closure can only capture
        // effectively final locals; it is logged once, after LOCK is released.
        String[] dump = {""};

        synchronized (LOCK) {
            locks.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    LockHolder lockHolder = locks.get();

                    // Tenants are appended only while the text is below MAX_STATISTICS_LOG_SIZE.
                    // The tenant that crosses the limit is still appended whole and followed by a
                    // closing marker line, so the text can exceed the cap by one tenant's block.
                    if (!lockHolder.uuidToLock.isEmpty() && dump[0].length() < MAX_STATISTICS_LOG_SIZE) {
                        String tid = MultitenancyInfoService.getTenantIdentifier();

                        dump[0] += Lang.get(
                                "services.locking.dump.line",
                                tid,
                                lockHolder.uuidToLock.size(),
                                new SerializationUtils.PrettyPrintingMap(lockHolder.uuidToLock).toString(),
                                new SerializationUtils.PrettyPrintingMap(lockHolder.exclusiveLocks).toString(),
                                new SerializationUtils.PrettyPrintingMap(lockHolder.sharedLocks).toString()
                        );

                        if (dump[0].length() >= MAX_STATISTICS_LOG_SIZE) {
                            dump[0] += Lang.get("services.locking.dump.line.last");
                        }
                    }

                    return null;
                }
            });
        }

        if (!dump[0].isEmpty()) {
            logInfo("services.locking.dump", dump[0]);
        }
    }

    @Override
    public LockResult refresh(String uuid, HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason, @N Long expires, @N LockRetryPolicy policy) {
        synchronized (LOCK) {
            LockMetadata lm = uuid == null ? null : locks.get().uuidToLock.get(uuid);

            if (lm != null) {
                lm.refresh();
                LockResult lockResult = lm.getLockResult();

                logInfo("services.locking.refresh", lockResult.getType(), lockResult.getId());

                return lockResult;
            }
        }

        return null;
    }

    @Override
    public LockResult replaceTimedLock(@N String uuid, HasTypeId type, Long id, LOCK_TYPE lockType, LockOwner owner, LOCK_REASON lockReason) {
        synchronized (LOCK) {
            // An existing lock under uuid is converted in place through convertToSolid and keeps
            // its uuid.
            LockMetadata lockMetadata = uuid == null ? null : locks.get().uuidToLock.get(uuid);
            if (lockMetadata != null) {
                return lockMetadata.convertToSolid().getLockResult();
            }
        }

        // Otherwise a new thread-bound lock without expiry is requested with the default retry
        // policy. This runs outside the synchronized block, and lockSingle takes LOCK itself and
        // sleeps between retries without holding it.
        return lock(type, id, lockType, owner, lockReason, null);
    }

    @Override
    public void unlock(LockResult lock) {
        if (lock != null) {
            unlock(lock.getUuid());
        }
    }

    @Override
    public void unlock(LockContainer lockContainer) {
        if (lockContainer != null) {
            unlock(lockContainer.getLocks());
        }
    }

    @Override
    public void unlock(Collection<LockResult> lockList) {
        // Holds LOCK across the whole batch, so other threads see all of the releases or none.
        // Each element goes through unlock(LockResult), so null entries are skipped.
        if (lockList != null && !lockList.isEmpty()) {
            synchronized (LOCK) {
                lockList.forEach(this::unlock);
            }
        }
    }

    @Override
    public void unlockByUuid(Collection<String> lockUuidList) {
        if (lockUuidList != null && !lockUuidList.isEmpty()) {
            // Each uuid goes through unlock(String) under a single LOCK hold.
            synchronized (LOCK) {
                lockUuidList.forEach(this::unlock);
            }
        }
    }

    @Override
    public void unlock(String uuid) {
        // Null, empty and unknown uuids do nothing. The uuid stays indexed while deleteLock
        // reports the lock still held, so a recursively granted exclusive lock needs one unlock
        // per grant.
        if (uuid != null && !uuid.isEmpty()) {
            synchronized (LOCK) {
                LockMetadata lm = locks.get().uuidToLock.get(uuid);

                if (lm != null && deleteLock(lm)) {
                    locks.get().uuidToLock.remove(uuid);
                }
            }
        }
    }

    @Override
    public boolean isLocked(String uuid, HasTypeId type, Long id) {
        if (uuid == null || uuid.isEmpty()) {
            return false;
        }

        // True only when the uuid is still indexed and its lock is on an equal id and on the
        // identical HasTypeId instance, since the type is compared with ==.
        synchronized (LOCK) {
            LockMetadata lm = uuid == null ? null : locks.get().uuidToLock.get(uuid);

            if (lm != null) {
                LockResult lockResult = lm.getLockResult();

                return lockResult.getId().equals(id) && lockResult.getType() == type;
            }

            return false;
        }
    }

    /**
     * @return true if the lock was removed,
     * false if it is still held (e.g. an exclusive lock with remaining references)
     */
    private boolean deleteLock(LockMetadata lm) {
        if (!lm.isSilent()) {
            logInfo("services.locking.delete.start", String.valueOf(lm));
        }

        LockResult lockResult = lm.getLockResult();
        boolean wasDeleted = false;
        // The reference count is decremented for shared locks as well, though for them only
        // removal from the set decides the result.
        lm.decRefCount();

        if (lockResult.isWriterLock()) {
            // canBeDestroyed is consulted after the decrement, to decide whether the entry leaves
            // the exclusive map.
            if (lm.canBeDestroyed()) {
                locks.get().exclusiveLocks.get(lockResult.getType()).remove(lockResult.getId());
                wasDeleted = true;
            } else if (!lm.isSilent()) {
                logInfo("services.locking.dec.ref", lm.getRefCount(), lm.toString());
            }
        } else {
            // Expects the type and id to be present in sharedLocks. An emptied set is removed, so
            // the containsKey checks elsewhere stay exact.
            Map<Long, Set<LockMetadata>> ssMap = locks.get().sharedLocks.get(lockResult.getType());
            Set<LockMetadata> lmMap = ssMap.get(lockResult.getId());

            if (lmMap.remove(lm)) {
                wasDeleted = true;
            }

            if (lmMap.isEmpty()) {
                ssMap.remove(lockResult.getId());
            }
        }

        // The unlocked event is sent on every non-silent call, even when references remain;
        // wasDeleted tells listeners which case applies.
        if (!lm.isSilent()) {
            try {
                alerter.eventInfo(EventConstants.SOURCE.LOCK_SERVICE, new ObjectUnlockedEvent(lm, wasDeleted));
            } catch (Throwable t) {
                alerter.error(t);
            }

            logInfo("services.locking.delete.finish", wasDeleted, String.valueOf(lm));
        }

        return wasDeleted;
    }

    /**
     * Logging failures are reported as errors instead of propagating, so a failed log line never
     * interrupts the lock bookkeeping partway through.
     */
    private void logInfo(String pattern, Object... arguments) {
        try {
            alerter.l7info(pattern, arguments);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void logWarn(String pattern, Object... arguments) {
        try {
            alerter.l7warn(pattern, arguments);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public LockResult getLockedResult(Identifiable object) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);

        return getLockedResult(typeInfo.getType(), object.getId());
    }

    @Override
    public LockResult getLockedResult(HasTypeId type, Long id) {
        LockResult result;

        synchronized (LOCK) {
            boolean isLockShared = isLockedShared(type, id);
            boolean isLockExclusive = isLockedExclusive(type, id);
            LockResult lockResult = null;

            if (isLockExclusive) {
                LockMetadata lockMetadata = locks.get().exclusiveLocks.get(type).get(id);
                lockResult = lockMetadata.getLockResult();
            } else if (isLockShared) {
                Set<LockMetadata> lockMetadataSet = locks.get().sharedLocks.get(type).get(id);
                lockResult = lockMetadataSet.stream().map(item -> item.getLockResult()).findFirst().orElse(null);
            }

            result = lockResult;
        }

        return result;
    }

}
