package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * <p>Describes the execution order state of a tape job run.</p>
 *
 */
public class TapeCartridgeExecutionOrderState {

    // ---------------------------
    // Fields & Constants
    // ---------------------------

    /**
     * The Lock object for synchronization.
     */
    private final Object LOCK = new Object();

    /**
     * The list of ordered {@link SourceObject}.
     */
    private final List<SourceObject> orderedItems;

    /**
     * The current processing index.
     */
    private int currentProcessingIndex;

    /**
     * The last {@link SourceObject} of the ordering.
     */
    private SourceObject lastProcessing;

    /**
     * The job object full backup
     */
    private boolean allFullBackup = false;

    /**
     * The tape device VID.
     */
    private String deviceVid;

    /**
     * The drive VID associated to the {@link #cartridge}.
     */
    private String driveVid;

    /**
     * The cartridge used as the target.
     */
    private TapeCartridge cartridge;

    /**
     * The result of operation.
     */
    private LoadResult loadResult = null;

    /**
     * The acquired locks.
     */
    private LockContainer locks;

    /**
     * The previous cartridge UUID (if any).
     */
    private String previousCartridgeUuid = null;

    /**
     * Flag telling whether all the resources for the job are available.
     */
    private boolean hasAllResourcesForJob;

    /**
     * To keep track of the list of {@link TapeCartridge} that has been erased for the job run.
     */
    private Set<Long> erasedCartridges = new HashSet<>();

    /**
     * The tape cartridge operation UUID.
     */
    private String tapeCartridgeOperationUuid = null;

    /**
     * The UUID of the device request for bandwidth allocation.
     */
    private String bandwidthAllocationRequestUuid;

    // ---------------------------
    // Constructors & Methods
    // ---------------------------

    /**
     * @param orderedList the ordered list of {@link SourceObject}.
     */
    public TapeCartridgeExecutionOrderState(List<SourceObject> orderedList) {
        // The list is held by reference, not copied, so remove() deletes from the caller's list as
        // well, and that list must allow removal.
        this.orderedItems = orderedList;
        this.currentProcessingIndex = 0;
        // The list must not be empty: an empty list makes get(-1) throw IndexOutOfBoundsException
        // here. The tail is cached so finish() can tell when the last item is reached.
        this.lastProcessing = orderedList.get(orderedList.size() - 1);
        erasedCartridges = new HashSet<>();
    }

    /**
     * @param joId the job object Id to verify.
     * @return if it's the job object Id turn for processing.
     */
    public boolean isMyTurn(Long joId) {
        synchronized (LOCK) {
            // The ids are compared as primitive longs, so two distinct Long objects with the same
            // value still match. joId must not be null, or unboxing throws.
            return joId.longValue() == orderedItems.get(currentProcessingIndex).getId().longValue();
        }
    }

    /**
     * @return the {@link TapeCartridge} (if found).
     */
    public synchronized TapeCartridge getTapeCartridge() {
        synchronized (LOCK) {
            return cartridge;
        }
    }

    /**
     * @param cartridge the {@link TapeCartridge} to set.
     */
    public void setTapeCartridge(TapeCartridge cartridge) {
        synchronized (LOCK) {
            this.cartridge = cartridge;
        }
    }

    /**
     * @return the {@link LoadResult}.
     */
    public LoadResult getLoadResult() {
        synchronized (LOCK) {
            return loadResult;
        }
    }

    /**
     * @param loadResult the {@link LoadResult} to set.
     */
    public void setLoadResult(LoadResult loadResult) {
        synchronized (LOCK) {
            this.loadResult = loadResult;
        }
    }

    /**
     * @param tapeCartridgeOperationUuid the tape operation UUID to set.
     */
    public void setTapeCartridgeOperationUuid(String tapeCartridgeOperationUuid) {
        synchronized (LOCK) {
            this.tapeCartridgeOperationUuid = tapeCartridgeOperationUuid;
        }
    }

    /**
     * @return the tape operation UUID.
     */
    public String getTapeCartridgeOperationUuid() {
        synchronized (LOCK) {
            return tapeCartridgeOperationUuid;
        }
    }

    /**
     * @return the tape device VID.
     */
    public String getDeviceVid() {
        synchronized (LOCK) {
            return deviceVid;
        }
    }

    /**
     * @param deviceVid the tape device VID to set.
     */
    public TapeCartridgeExecutionOrderState setDeviceVid(String deviceVid) {
        synchronized (LOCK) {
            this.deviceVid = deviceVid;
        }
        return this;
    }

    /**
     * @param driveVid the drive VID to set.
     */
    public void setDriveVid(String driveVid) {
        synchronized (LOCK) {
            this.driveVid = driveVid;
        }
    }

    /**
     * @return the drive VID.
     */
    public String getDriveVid() {
        synchronized (LOCK) {
            return driveVid;
        }
    }

    /**
     * @param bandwidthAllocationRequestUuid the bandwidth allocation request UUID to set.
     */
    public void setBandwidthAllocationRequestUuid(String bandwidthAllocationRequestUuid) {
        synchronized (LOCK) {
            // Only one bandwidth request may be held at a time: setting a second non-null UUID
            // while one is held throws FeatureNotSupportedException. Passing null clears it, after
            // which a new one may be set.
            if (bandwidthAllocationRequestUuid != null && this.bandwidthAllocationRequestUuid != null) {
                throw new FeatureNotSupportedException();
            }

            this.bandwidthAllocationRequestUuid = bandwidthAllocationRequestUuid;
        }
    }

    /**
     * @return the bandwidth allocation request UUID if it exists.
     */
    public String getBandwidthAllocationRequestUuid() {
        return bandwidthAllocationRequestUuid;
    }


    /**
     * Marks the passed <strong>Identity</strong> as finished, moves to next position.
     *
     * @param sourceVid the <strong>Identity</strong> source VID.
     */
    public void finish(String sourceVid) {
        synchronized (LOCK) {
            // The index never moves past the last item, so isMyTurn always reads a valid position.
            // For items A, B, C: finish("A") moves the index to 1, finish("B") to 2, and
            // finish("C") leaves it at 2. Any VID other than the tail's advances the index, even
            // if it is not the current item's VID. The comparison ignores case.
            if (!sourceVid.equalsIgnoreCase(lastProcessing.getSourceVid())) {
                currentProcessingIndex++;
            }
        }
    }

    /**
     * Removes the passed <strong>Identity</strong> from the ordering (if it exists).
     *
     * @param sourceVId the <strong>Identity</strong> source VID.
     */
    public void remove(String sourceVId) {
        synchronized (LOCK) {
            // Only the first item whose VID matches, ignoring case, is removed. The processing
            // index is shifted so that it keeps pointing at the current item, or at the new last
            // item when the removed one was the last.
            final Iterator<SourceObject> it = orderedItems.iterator();
            int index = 0;
            while (it.hasNext()) {
                final SourceObject so = it.next();
                if (so.getSourceVid().equalsIgnoreCase(sourceVId)) {
                    it.remove();
                    if (index < currentProcessingIndex || currentProcessingIndex >= orderedItems.size()) {
                        currentProcessingIndex--;
                    }
                    // The cached tail must follow the list so that finish() stops at the new last
                    // item. At least one item must remain, since the new tail is read from the
                    // list.
                    this.lastProcessing = orderedItems.get(orderedItems.size() - 1);
                    break;
                }
                index++;
            }
        }
    }

    /**
     * Adds the passed {@link LockContainer} to the acquired locks.
     *
     * @param locks the locks to add.
     */
    public void setLocks(LockContainer locks) {
        synchronized (LOCK) {
            // The first container is kept as given. Later containers are merged into it, so locks
            // gathered across several calls are all reachable from getLocks() and are released
            // together.
            if (this.locks == null) {
                this.locks = locks;
            } else {
                this.locks = LockContainer.mergeSuccessfulLocks(this.locks, locks);
            }
        }
    }

    /**
     * @return if the related job for backup is full
     */
    public boolean isAllFullBackup() {
        return allFullBackup;
    }

    /**
     * @param allFullBackup flag that indicates if the backup jobs are full backup
     */
    public TapeCartridgeExecutionOrderState setAllFullBackup(boolean allFullBackup) {
        this.allFullBackup = allFullBackup;
        return this;
    }

    /**
     * Gets the lock for the given {@link HasTypeId}.
     *
     * @param hasTypeId {@link HasTypeId}
     * @return {@link LockResult} null <strong>if it doesn't exits</strong>.
     */
    public LockResult getLockResult(HasTypeId hasTypeId, long id) {
        synchronized (LOCK) {
            // The result is null until setLocks() is first called, and again after clearLocks().
            if (locks == null) {
                return null;
            }
            final List<LockResult> lockResults = locks.getLocks();
            if (!lockResults.isEmpty()) {
                for (LockResult lockResult : lockResults) {
                    // A lock matches only if both the type value and the id match. The first
                    // matching lock is returned.
                    if (lockResult.getType().getValue().equals(hasTypeId.getValue()) && lockResult.getId() == id) {
                        return lockResult;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Clears all acquired locks.
     */
    public void clearLocks() {
        synchronized (LOCK) {
            // The list inside the container is emptied before the reference is dropped, so anyone
            // still holding the same container, for example from an earlier getLocks(), also sees
            // no locks.
            if (locks != null && locks.getLocks() != null) {
                locks.getLocks().clear();
            }

            locks = null;
        }
    }

    /**
     * @return the {@link LockContainer}.
     */
    public LockContainer getLocks() {
        synchronized (LOCK) {
            return locks;
        }
    }

    /**
     * @return the previous cartridge UUID.
     */
    public String getPreviousCartridgeUuid() {
        synchronized (LOCK) {
            return previousCartridgeUuid;
        }
    }

    /**
     * @param previousCartridgeUuid the previous cartridge UUID to set.
     * @return this instance.
     */
    public TapeCartridgeExecutionOrderState setPreviousCartridgeUuid(String previousCartridgeUuid) {
        synchronized (LOCK) {
            this.previousCartridgeUuid = previousCartridgeUuid;
            return this;
        }
    }

    /**
     * @param object the {@link Identifiable} element object to get the lock of.
     * @return {@link LockResult} <strong>null if it doesn't exits</strong>.
     */
    public LockResult getLockResult(Identifiable object) {
        synchronized (LOCK) {
            // The type comes from the instance itself. The object's id must not be null. The
            // nested call takes LOCK again, which is allowed because Java monitors are reentrant.
            final HasTypeId hasTypeId = InventoryTypeService.getTypeInfoFromInstance(object).getType();

            return getLockResult(hasTypeId, object.getId().longValue());
        }
    }

    /**
     * @return the hasAllResourcesForJob flag to see if we can procced to the backup.
     */
    public boolean isHasAllResourcesForJob() {
        synchronized (LOCK) {
            return hasAllResourcesForJob;
        }
    }

    /**
     * @param hasAllResourcesForJob flag to see if we can proceed to the backup.
     * @return the {@link TapeCartridgeExecutionOrderState} instance.
     */
    public TapeCartridgeExecutionOrderState setHasAllResourcesForJob(boolean hasAllResourcesForJob) {
        synchronized (LOCK) {
            this.hasAllResourcesForJob = hasAllResourcesForJob;
            return this;
        }
    }

    /**
     * Verifies if the passed {@link TapeCartridge} has been erased during backup.
     *
     * @param cartridgeId the {@link TapeCartridge} Id to verify.
     * @return if it has been erased or not.
     */
    public boolean isErasedCartridge(Long cartridgeId) {
        synchronized (LOCK) {
            return erasedCartridges.contains(cartridgeId);
        }
    }

    /**
     * Sets that the whole {@link TapeCartridge} has been erased during the backup.
     *
     * @param cartridgeId the {@link TapeCartridge} Id.
     * @return the {@link TapeCartridgeExecutionOrderState} instance.
     */
    public TapeCartridgeExecutionOrderState eraseCartridge(Long cartridgeId) {
        synchronized (LOCK) {
            // Adding the same id twice has no further effect, because the ids are kept in a set.
            erasedCartridges.add(cartridgeId);
            return this;
        }
    }

    /**
     * @return the VIDs ordered.
     */
    public String toOrderedSourceVidsString() {
        // Every VID is written with a leading ", " and the first one is then stripped. For VIDs A
        // and B this builds "[, A, B]", which becomes "[A, B]". An empty ordering gives "[]".
        StringBuilder joIds = new StringBuilder("[");
        orderedItems.forEach(sourceObject -> {
            joIds.append(", ");
            joIds.append(sourceObject.getSourceVid());
        });
        joIds.append("]");
        // The pattern ", " contains no regex metacharacters, so replaceFirst strips exactly the
        // leading separator.
        return joIds.toString().replaceFirst(", ", "");
    }

    /**
     * @return a string representation of the ordered {@link SourceObject}(s).
     */
    public String toStringJobObjects() {
        final List<String> joStrings = orderedItems
                .stream()
                .map(this::toStringJobObject)
                .collect(Collectors.toList());

        return CollectionUtils.toString(joStrings);
    }

    /**
     * @param sourceObject the {@link SourceObject} to stringify.
     * @return the {@link String} to represent a valid {@link SourceObject} representation.
     */
    public String toStringJobObject(SourceObject sourceObject) {
        // The outer braces are concatenated rather than placed in the pattern, because
        // MessageFormat reads '{' as the start of an argument. An example result is "{Source=S,
        // Target=T}".
        final String sourceTarget = "{" + MessageFormat.format("Source={0}, Target={1}", sourceObject.getSourceVid(), sourceObject.getTargetVid()) + "}";

        // This gives, for example, "{VID -> {Source=S, Target=T}}".
        return "{" + MessageFormat.format("{0} -> {1}", InventoryTypeService.toVid(sourceObject), sourceTarget) + "}";
    }

    /**
     * @return the Backup target as string representation, the device VID and the drive VID.
     */
    public String toBackupLocationString() {
        return "TargetBackupLocation{" +
                "deviceVid='" + deviceVid + '\'' +
                ", driveVid='" + driveVid + '\'' +
                ", cartridge=" + (cartridge != null ? cartridge.toShortString() : "null") +
                '}';
    }
}
