package com.company.product.services.job.run.processing.action.job.tape.event;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

/**
 * <p>All {@link Job} events uses the {@link EventJobInfo} as a hint.</p>
 *
 */
public abstract class AbstractTapeJobEvent extends AbstractJobEvent {

    // ------------------------------
    // Constructors & Methods
    // ------------------------------

    /**
     * Creates a tape related event for the passed {@link Job} Id.
     *
     * @param job the related {@link Job} instance to set {@link EventJobInfo} information.
     */
    protected AbstractTapeJobEvent(Job job) {
        // The job must not be null. The event is linked to the job only by its id.
        final EventJobInfo eventJobInfo = EventJobInfo.create(job.getId());
        setJobInfo(eventJobInfo);
    }

    /**
     * @param device the {@link TapeDevice} instance.
     * @return {@link TapeDevice} type (drive or library).
     */
    protected String getDeviceType(TapeDevice device) {
        // The enum constants are compared by identity. Any type other than these two, including
        // null, reaches the throw, so subclasses that call this cannot be built for other device
        // types.
        if (TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == device.getType()) {
            return Lang.get("common.type.tapestandalonedrive");
        } else if (TapeDevice.TYPE.TAPE_LIBRARY == device.getType()) {
            return Lang.get("common.type.tapelibrary");
        }

        throw new FeatureNotSupportedException("Tape device type '" + device.getType() + "' unsupported.");
    }
}
