/*
 * Spring service that takes locks on a tape library and its parts for callers, and keeps the set
 * of queued move operations for each library id. Whole-library locks go through
 * TapeLibraryService, while drive and slot locks go straight to LockService. Failures in the lock
 * paths, except the slot search, are wrapped in TapeLibraryServiceException. A queued operation is
 * added with queueOperation and leaves through dequeueOperation or removeQueueOperation, both of
 * which unregister it from OperationService. The map and its sets are concurrent, so these calls
 * can come from different threads.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Locking of a library and its drives and slots, and the queue of the cartridge moves waiting for
 * its changer.
 */
@Service
public class TapeLibraryOperationService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    @Autowired
    private OperationService operationService;
    @Autowired
    private TapeLibraryService tapeLibraryService;

    /**
     * Move operations queued for the changer of each library, by library id.
     */
    private final Map<Long, Set<Operation>> queuedOperations = new ConcurrentHashMap<>();

    /**
     * Thin wrapper over LockOwner.create with the given name.
     */
    public LockOwner toLockOwner(String name) {
        return LockOwner.create(name);
    }

    /**
     * The library exclusively, its transporter shared.
     */
    public LockContainer lockExclusive(TapeLibrary library, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // Catching Throwable means runtime exceptions and errors are also rethrown as the checked
        // TapeLibraryServiceException, with the original as cause.
        try {
            return tapeLibraryService.lockExclusiveDevice(library, lockOwner, lockReason);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * The library and its transporter shared, so jobs can use several drives of it at once.
     */
    public LockContainer lockShared(TapeLibrary library, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
        try {
            return tapeLibraryService.lockSharedDevice(library, lockOwner, lockReason);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * A drive of the library exclusively; all or nothing is held afterwards.
     */
    public LockContainer lockExclusiveContainer(TapeLibraryDrive drive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
        try {
            // A one-element list goes to the batch lock with null as the second argument; the
            // returned container can hold a refused request.
            LockContainer locks = lockService.lock(CollectionUtils.arl(LockRequest.exclusive(drive, lockOwner, true, lockReason)), null);
            // When a request is refused, the granted locks are released, yet the same container is
            // still returned. Callers must check areAllGranted instead of treating a non-null
            // result as success.
            if (!locks.areAllGranted()) {
                lockService.unlock(locks);
            }
            return locks;
        } catch (Throwable t) {
            // Same wrapping as the library locks: any Throwable becomes
            // TapeLibraryServiceException.
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Locks the empty slot with the lowest index, a normal one unless mail slots are allowed;
     * null when none is free.
     */
    public LockResult findAndLockFirstEmptySlot(TapeLibrary library, boolean includeMailSlots, LockOwner lockOwner,
                                                LockingConstants.LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // Sorting by index makes the lowest free slot win. For example, empty slots 7, 2 and 5 are
        // tried as 2, 5 and 7. This lookup is outside any try block, so its exceptions are not
        // wrapped.
        List<TapeLibrarySlot> slots = tapeLibraryService.getEmptySlots(library, includeMailSlots).stream()
                .sorted(Comparator.comparing(TapeLibrarySlot::getIndex))
                .collect(Collectors.toList());
        for (TapeLibrarySlot slot : slots) {
            // Each slot is locked on its own. A result that is null or not granted is passed to
            // unlock before the next slot is tried, so no partial hold is kept.
            LockResult lockResult = lockService.lock(LockRequest.exclusive(slot, lockOwner, true, lockReason));
            if (lockResult != null && lockResult.granted()) {
                return lockResult;
            }
            lockService.unlock(lockResult);
        }
        // Reached when no slot is empty or every slot was refused; the caller gets null, not an
        // exception.
        return null;
    }

    /**
     * A full refresh moves cartridges through the drives, so it needs the library with no pending
     * change and no drive in use.
     */
    public boolean canDoFullRefresh(TapeLibrary library) {
        // The reattached instance replaces the parameter, so the state info and drives below are
        // read from it.
        library = gr.reattach(library);
        // Any change status other than NONE refuses at once, before any drive lock is checked.
        if (library.getStateInfo().getChangeStatus() != StateInfo.CHANGE_STATUS.NONE) {
            return false;
        }
        // noneMatch is true for an empty stream, so a library with no drives passes; one locked
        // drive is enough to refuse.
        return tapeLibraryService.getDrives(library).stream().noneMatch(drive -> lockService.isLocked(drive));
    }

    /**
     * Queues a move for the changer of the library; it is dropped when it ends or when the library
     * is detached.
     */
    public void queueOperation(TapeLibrary library, Operation operation) {
        // ConcurrentHashMap.computeIfAbsent creates the set at most once per library id, even
        // under concurrent calls. Being a set, it does not add an operation equal to one already
        // queued.
        queuedOperations.computeIfAbsent(library.getId(), id -> ConcurrentHashMap.newKeySet()).add(operation);
    }

    /**
     * Removes the operation from the library's set if that set exists, but unregisters it from
     * OperationService in every case, even when it was never queued. An emptied set stays in the
     * map.
     */
    public void dequeueOperation(TapeLibrary library, Operation operation) {
        Set<Operation> operations = queuedOperations.get(library.getId());
        if (operations != null) {
            operations.remove(operation);
        }
        operationService.unregister(operation);
    }

    /**
     * The library is gone or detached: the moves waiting for it are stopped and dropped.
     */
    public void removeQueueOperation(TapeLibrary library) {
        if (library == null) {
            return;
        }
        // Removing the whole entry first means a later queueOperation for the same id starts a
        // fresh set, and dequeueOperation for these operations finds no set.
        Set<Operation> operations = queuedOperations.remove(library.getId());
        if (operations != null) {
            for (Operation operation : operations) {
                // Each waiting operation is stopped before it is unregistered, in that order for
                // every entry.
                operation.stop();
                operationService.unregister(operation);
            }
        }
    }
}
