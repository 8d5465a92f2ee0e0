/*
 * Resolves the virtual machine a savepoint was taken from. run loads the savepoint and finds its
 * backup object. It picks the hypervisor recovery integration registered for the backup object's
 * hypervisor type and asks it to detect the source machine. A savepoint without a backup object
 * yields null, and any failure is wrapped in an ItemRecoveryServiceException.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.model.Savepoint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DetectSourceVmOperation
{
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected GenericResolver gr;
    
    @Autowired
    protected BackupObjectService backupObjectService;

    public VirtualMachine run(Long savepointId) throws ItemRecoveryServiceException {
        try {
            Savepoint savepoint = gr.get(Savepoint.class, savepointId);
            BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
            VirtualMachine vm=null;
            if (backupObject!=null) {
                // The integrations are keyed by hypervisor type, so the way a source machine is
                // found depends on the HypervisorRecoveryIntegration registered for the backup's
                // type.
                HypervisorRecoveryIntegration integration = integrationLocatorService
                        .getIntegrations(HypervisorRecoveryIntegration.class)
                        .get(backupObject.getHvType());
                vm=integration.detectSourceVm(savepoint);
            }
            return vm;
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

}
