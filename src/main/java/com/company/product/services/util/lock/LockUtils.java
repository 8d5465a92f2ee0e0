/*
 * Static helpers over Lock results. The assertLocked overloads go through assertGranted, which
 * throws a LockServiceException whose message holds the short blocking activity. The two
 * blocking-activity methods share getOwnerName, and only the long form passes a resolver so it can
 * look up the owner's current name.
 */
package com.company.product.services.util.lock;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.Lock;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.EnumSet;
import java.util.Set;

/**
 * Helpers around lock results: failing on refused locks and describing what blocks them.
 */
public final class LockUtils {

    /**
     * Reasons under which a running job holds its locks.
     */
    private static final Set<LOCK_REASON> JOB_RUN_REASONS = EnumSet.of(
            LOCK_REASON.RUN,
            LOCK_REASON.BACKUP_JOB_RUN,
            LOCK_REASON.REPLICATION_JOB_RUN,
            LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN,
            LOCK_REASON.BACKUP_COPY_JOB_RUN,
            LOCK_REASON.RECOVERY_JOB_RUN,
            LOCK_REASON.REPLICA_FAILOVER_JOB_RUN,
            LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN,
            LOCK_REASON.REPLICA_FAILBACK_JOB_RUN,
            LOCK_REASON.FLASH_BOOT,
            LOCK_REASON.RECOVERY_VMS_FROM_TAPE,
            LOCK_REASON.SITE_RECOVERY_ACTION);

    private LockUtils() {}

    /**
     * Returns the lock when it was granted, and throws naming what blocks it otherwise.
     */
    public static LockResult assertLocked(LockResult lock) throws LockServiceException {
        // Default message key used when a caller gives none.
        return assertLocked(lock, "services.locking.not.granted");
    }

    /**
     * Same as {@link #assertLocked(LockResult)}, with the message key to throw; the key gets the
     * blocking activity as its argument.
     */
    public static LockResult assertLocked(LockResult lock, String messageKey) throws LockServiceException {
        assertGranted(lock, messageKey);
        return lock;
    }

    public static LockContainer assertLocked(LockContainer locks) throws LockServiceException {
        assertGranted(locks, "services.locking.not.granted");
        return locks;
    }

    private static void assertGranted(@N Lock lock, String messageKey) throws LockServiceException {
        // A null lock counts as refused. getShortBlockingActivity handles null too and returns the
        // "unknown" text.
        if (lock == null || lock.notGranted()) {
            throw new LockServiceException(Lang.get(messageKey, getShortBlockingActivity(lock)));
        }
    }

    /**
     * Describes the lock that blocks the given one: the localized reason and the owner. An owner
     * that is an inventory item is named as it is stored now, when it still exists.
     */
    public static String getBlockingActivity(@N Lock lock, GenericResolver gr) {
        BlockingLockInfo info = lock == null ? null : lock.getFirstBlockingLockInfo();
        if (info == null) {
            return Lang.get("services.locking.blocking.unknown");
        }
        // Both texts fill the same activity key, with the reason first and the owner second.
        return Lang.get("services.locking.blocking.activity", getLocalizedReasonText(info.getLockReason(), false),
                getOwnerName(info.getLockOwner(), gr));
    }

    /**
     * Like {@link #getBlockingActivity(Lock, GenericResolver)}, with the short reason text and the
     * owner name as recorded when locking.
     */
    public static String getShortBlockingActivity(@N Lock lock) {
        BlockingLockInfo info = lock == null ? null : lock.getFirstBlockingLockInfo();
        if (info == null) {
            return Lang.get("services.locking.blocking.unknown");
        }
        return Lang.get("services.locking.blocking.activity", getLocalizedReasonText(info.getLockReason(), true),
                getOwnerName(info.getLockOwner(), null));
    }

    /**
     * The localized text of a lock reason; a null reason gives the "not available" text.
     */
    public static String getLocalizedReasonText(@N LOCK_REASON reason, boolean shortText) {
        if (reason == null) {
            return Lang.get("common.na");
        }
        // The key is "services.locking.reason." plus the reason's value, with ".short" added when
        // shortText is true.
        return Lang.get("services.locking.reason." + reason.getValue() + (shortText ? ".short" : ""));
    }

    /**
     * True as soon as any reason is in JOB_RUN_REASONS, and false for an empty reason list.
     * lockedStatus must not be null.
     */
    public static boolean isLockedByJobRun(LockedStatus lockedStatus) {
        for (LOCK_REASON reason : lockedStatus.getLockReasons()) {
            if (JOB_RUN_REASONS.contains(reason)) {
                return true;
            }
        }
        return false;
    }

    private static String getOwnerName(@N LockOwner owner, @N GenericResolver gr) {
        if (owner == null) {
            return Lang.get("common.na");
        }
        // The lookup runs only with a resolver and an owner vid. getShortBlockingActivity passes
        // no resolver, so it always uses the recorded name.
        if (gr != null && owner.getOwnerVid() != null) {
            // Any failure in the lookup, including an Error, falls back to the recorded name.
            try {
                Identifiable item = InventoryUtils.get(gr, owner.getOwnerVid());
                if (item != null) {
                    return item.getName();
                }
            } catch (Throwable t) {
                // the recorded name is used below
            }
        }
        // A null recorded name shows as the "not available" text.
        return owner.getName() == null ? Lang.get("common.na") : owner.getName();
    }
}
