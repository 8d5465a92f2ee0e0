/*
 * Shared base for tape job object actions: it adds Spring-injected tape, library, drive,
 * cartridge, savepoint, backup and job execution services to the generic job object action, plus
 * small lookups that subclasses chain together. A target backup object found by its vid leads on
 * to the last cartridge recorded for it. A null passes straight through each step, so a missing
 * target gives null rather than a lookup. The cartridge execution order state is read from the job
 * run context by its class.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base class for tape job object actions
 *
 */
public class AbstractJobObjectTapeAction extends AbstractJobObjectAction {

    /**
     * Chosen by qualifier, this tape alerter is a separate field from the inherited alerter that
     * subclasses also use.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerterTape;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    @Autowired
    protected JobExecutionService jobExecutionService;
    @Autowired
    protected JobExecutionStepService jobExecutionStepService;
    @Autowired
    protected TapeService tapeService;
    @Autowired
    protected TapeLibraryService tapeLibraryService;
    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;
    @Autowired
    protected TapeDriveService tapeDriveService;
    @Autowired
    protected TapeCartridgeService tapeCartridgeService;
    @Autowired
    protected SavepointService savepointService;
    @Autowired
    protected TapeBackupService tapeBackupService;

    /**
     * Asks the run context for the state registered under the TapeCartridgeExecutionOrderState
     * class; nothing is created or cached here.
     */
    protected TapeCartridgeExecutionOrderState getJobTapeActionState(JobRunContext context) {
        return context.getActionState(TapeCartridgeExecutionOrderState.class);
    }

    /**
     * A null vid returns null without an inventory lookup; otherwise the vid is resolved through
     * InventoryUtils.get with gr.
     */
    protected BackupObject getTargetBackupObject(String targetBoVid) {
        return targetBoVid == null ? null : InventoryUtils.get(gr, targetBoVid);
    }

    /**
     * Made to follow getTargetBackupObject: a null target object gives a null cartridge, and
     * otherwise the cartridge service returns the last cartridge it holds for that object.
     */
    protected TapeCartridge getTargetTapeCartridge(BackupObject targetBo) {
        return targetBo == null ? null : tapeCartridgeService.getLastCartridgeByBo(targetBo);
    }

    /**
     * True only when both enum checks hold, so a backup copy to other storage, or a tape job of
     * another type, returns false.
     */
    protected boolean isBackupCopyToTape(Job job) {
        return job.getType() == Job.TYPE.BACKUP_COPY && job.getTargetStorageType() == Job.TARGET_STORAGE_TYPE.TAPE;
    }
}
