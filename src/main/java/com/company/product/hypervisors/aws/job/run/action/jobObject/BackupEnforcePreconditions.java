/*
 * Registers the shared backup precondition enforcement under an AWS-specific bean name; all
 * behaviour comes from AbstractEnforcePreconditionsForBackupJob.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope(value = ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {
    /**
     * Name this prototype-scoped component is registered under.
     */
    public static final String BEAN_NAME = "AwsBackupEnforcePreconditionsAfterLock";
}
