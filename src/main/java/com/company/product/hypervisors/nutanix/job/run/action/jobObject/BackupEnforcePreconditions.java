/*
 * Registers the shared backup precondition action under a Nutanix bean name. All of its logic is
 * inherited, and prototype scope gives each lookup a new instance.
 */
package com.company.product.hypervisors.nutanix.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions
    extends AbstractEnforcePreconditionsForBackupJob
{

    public static final String BEAN_NAME = "NutanixBackupEnforcePreconditionsAfterLock";

}
