/*
 * Backup precondition enforcement whose behaviour is all inherited except the logical step it
 * finishes at, which is INIT.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The bean name differs from the class name, so lookups must use BEAN_NAME.
 */
@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {
    public static final String BEAN_NAME = "Office365BackupEnforcePreconditionsAfterLock";

    @Override
    public LogicalStep.STEP getFinishLogicalStep() {
        return LogicalStep.STEP.INIT;
    }
}
