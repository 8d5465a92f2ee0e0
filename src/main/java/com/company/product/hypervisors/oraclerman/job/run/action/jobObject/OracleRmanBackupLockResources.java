/*
 * Backup lock step for Oracle RMAN job objects: it keeps the inherited backup locking but returns
 * true from ignoreLockTargetStorage, so the inherited flow skips locking target storage.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.BackupLockResources;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(OracleRmanBackupLockResources.BEAN_NAME)
@Scope("prototype")
public class OracleRmanBackupLockResources extends BackupLockResources {

    public static final String BEAN_NAME = "OracleRmanBackupLockResources";

    @Override
    protected boolean ignoreLockTargetStorage(){
        return true;
    }
}
