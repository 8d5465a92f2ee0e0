/*
 * Base for drive events that carry a job, a drive and a cartridge, and it passes all three to the
 * shared tape event parent. The busy event passes null as its cartridge.
 */
package com.company.product.services.tape.device.drive.core.event;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

public abstract class AbstractTapeDriveEvent extends AbstractTapeEvent {
    public AbstractTapeDriveEvent(Job job, TapeDrive tapeDrive, TapeCartridge tapeCartridge) {
        super(job, tapeDrive, tapeCartridge);
    }

}
