/*
 * Registers the shared backup precondition action as a prototype-scoped Hyper-V component; all
 * behavior is inherited from AbstractEnforcePreconditionsForBackupJob.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    /**
     * The Component annotation reads this constant, so the registered bean name always matches it.
     */
    public static final String BEAN_NAME = "HypervBackupEnforcePreconditionsAfterLock";

}
