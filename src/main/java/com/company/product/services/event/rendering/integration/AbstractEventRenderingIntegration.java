/*
 * Maps each job activity to a descriptor of message keys. The five activity words (name, job type,
 * action, ongoing action, past action) are fixed for each case, and the object keys come from the
 * subclass that knows its hypervisor. Subclasses implement
 * EventRenderingIntegration.describe(activity, sourceVid) by calling the protected describe with
 * their own keys. So every hypervisor shares the activity wording and differs only in how its
 * objects are named.
 */
package com.company.product.services.event.rendering.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

/**
 * Builds the descriptor of an activity from the message keys of a hypervisor's objects; the
 * activity's own words (name, action, process, past action) are shared by all hypervisors.
 */
public abstract class AbstractEventRenderingIntegration implements EventRenderingIntegration {

    /**
     * The descriptor of the activity with the given object keys (keyHvType names the hypervisor;
     * a null storage or host key has no label).
     */
    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String keyHvType, String keySourceObject,
                                         String keyTargetObject, String keyDisk, String keySnapshot, String keyStorage, String keyHost) {
        // Every case passes the caller's disk key twice, in the two slots after the target object.
        // The source and target slots take the caller's keys, except where an activity starts from
        // a stored backup.
        switch (activity) {
            // NONE fills every activity word and the target slot with common.na, but still names
            // the caller's source object, disk, snapshot, storage and host.
            case NONE:
                return new JobTypeDescriptor("common.na", "common.na", "common.na", "common.na", "common.na",
                        keySourceObject, "common.na", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            // A backup has no caller-given target. Its target slot is always common.vm_backup,
            // whatever keyTargetObject holds.
            case BACKUP:
                return new JobTypeDescriptor("common.backup", "common.job.type.backup", "common.back_up", "common.backingup",
                        "common.backedup", keySourceObject, "common.vm_backup", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            // A backup copy goes from backup to backup, so source and target are both
            // common.vm_backup and the caller's object keys are not used for either.
            case BACKUP_COPY:
                return new JobTypeDescriptor("common.backup_copy", "common.job.type.backup_copy", "common.copy", "common.copying",
                        "common.copied", "common.vm_backup", "common.vm_backup", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            // The replication and real-time replication cases share the replicate verbs and differ
            // only in their name and job type keys.
            case REPLICATION:
                return new JobTypeDescriptor("common.replication", "common.job.type.replication", "common.replicate",
                        "common.replicating", "common.replicated", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot,
                        keyStorage, keyHost);
            case REAL_TIME_REPLICATION:
                return new JobTypeDescriptor("common.real_time_replication", "common.job.type.real_time_replication",
                        "common.replicate", "common.replicating", "common.replicated", keySourceObject, keyTargetObject, keyDisk,
                        keyDisk, keySnapshot, keyStorage, keyHost);
            // All four recovery kinds fall through to one descriptor. The source is always
            // common.vm_backup and only the target comes from the caller.
            case RECOVER_VM:
            case RECOVER_BACKUP:
            case RECOVER_BACKUP_FROM_TAPE_TO_REPO:
            case RECOVER_BACKUP_FROM_TAPE_TO_VM:
                return new JobTypeDescriptor("common.recovery", "common.job.type.recovery", "common.recover", "common.recovering",
                        "common.recovered", "common.vm_backup", keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            // A failover and a real-time replica failover render identically, with both objects
            // taken from the caller.
            case FAILOVER:
            case REAL_TIME_REPLICA_FAILOVER:
                return new JobTypeDescriptor("common.failover", "common.job.type.failover", "common.fail_over", "common.failingover",
                        "common.failedover", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            case FAILBACK:
                return new JobTypeDescriptor("common.failback", "common.job.type.failback", "common.fail_back", "common.failingback",
                        "common.failedback", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            // Flash boot starts from a backup like recovery does, so its source is
            // common.vm_backup and only its target is the caller's key.
            case FLASH_BOOT:
                return new JobTypeDescriptor("common.flash_boot", "common.job.type.flash_boot", "common.boot", "common.booting",
                        "common.booted", "common.vm_backup", keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            case SITE_RECOVERY:
                return new JobTypeDescriptor("common.site_recovery", "common.job.type.site_recovery", "common.recover",
                        "common.recovering", "common.recovered", keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot,
                        keyStorage, keyHost);
            // Any ACTIVITY value without a case ends here with FeatureNotSupportedException, so a
            // new activity needs a case before its events can be rendered.
            default:
                throw new FeatureNotSupportedException("Unsupported job activity type " + activity);
        }
    }
}
