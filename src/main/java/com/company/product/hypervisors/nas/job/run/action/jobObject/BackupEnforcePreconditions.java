/*
 * Exposes the shared backup precondition enforcement under a NAS-specific bean name as a prototype
 * bean, so each lookup gets a fresh instance; all behavior is inherited.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupEnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class BackupEnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {
    /**
     * Lookups use this string, so renaming it breaks any code that fetches the bean by name.
     */
    public static final String BEAN_NAME = "NasBackupEnforcePreconditionsAfterLock";

}
