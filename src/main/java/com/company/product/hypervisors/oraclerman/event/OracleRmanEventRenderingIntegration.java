/*
 * Maps each job activity to a JobTypeDescriptor of message keys used to render Oracle RMAN events.
 * The public describe fixes the database key "oracle.rman.database" as both source and target
 * object key, sets empty disk and snapshot keys and null storage and host keys, and then passes
 * them to the protected overload. The overload picks the label keys by activity. Only NONE, BACKUP
 * and RECOVER_BACKUP are handled; any other activity throws FeatureNotSupportedException.
 */
package com.company.product.hypervisors.oraclerman.event;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

@Service
public class OracleRmanEventRenderingIntegration extends AbstractEventRenderingIntegration {

    @Override
    public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
        String keyHvType = "oracle.rman";
        String keySourceObject = "oracle.rman.database";
        String keyTargetObject = "oracle.rman.database";
        // Both empty keys fill the two disk slots and the snapshot slot of every descriptor built
        // through this entry point.
        String keyDisk = "";
        String keySnapshot = "";

        // The last two nulls become the storage and host slots, so descriptors from this path
        // never carry storage or host keys.
        return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, null, null);
    }

    @Override
    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity,
                                         String keyHvType,
                                         String keySourceObject,
                                         String keyTargetObject,
                                         String keyDisk,
                                         String keySnapshot,
                                         String keyStorage,
                                         String keyHost) {
        switch (activity) {
            // NONE fills every label slot with common.na but still passes the real source object
            // key through.
            case NONE:
                return new JobTypeDescriptor("common.na", "common.na",
                        "common.na", "common.na", "common.na", keySourceObject,
                        "common.na", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            case BACKUP:
                // Unlike RECOVER_BACKUP, the seventh argument here is the fixed key
                // common.vm_backup rather than keyTargetObject.
                return new JobTypeDescriptor("common.backup", "oracle.rman.job.type.backup",
                        "common.back_up", "common.backingup", "common.backedup", keySourceObject,
                        "common.vm_backup", keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            case RECOVER_BACKUP:
                return new JobTypeDescriptor("oracle.rman.recovery_backup", "oracle.rman.job.type.recovery",
                        "oracle.rman.recovery_backup", "oracle.rman.recovering_backup", "oracle.rman.recovered_backup",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk, keySnapshot, keyStorage, keyHost);
            // A new activity must get its own case here, or every event for it fails with this
            // exception.
            default:
                throw new FeatureNotSupportedException("Unsupported job activity type " + activity);
        }
    }
}
