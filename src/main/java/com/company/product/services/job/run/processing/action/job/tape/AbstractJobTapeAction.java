/*
 * Base for the tape job actions. It adds injected tape and cartridge services that subclasses use
 * directly, plus a check for jobs that copy a backup to tape.
 */
package com.company.product.services.job.run.processing.action.job.tape;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.TapeService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract job action with methods for handling tapes.
 */
public class AbstractJobTapeAction extends AbstractJobAction {

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    protected boolean isBackupCopyToTape(Job job)
    {
        // True only when the type is BACKUP_COPY and the target storage type is TAPE; any other
        // combination gives false.
        return Job.TYPE.BACKUP_COPY == job.getType()
            && Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType();
    }
}
