/*
 * Finds the transporter host that serves the repository holding a savepoint's backup, following
 * the chain savepoint, backup object, repository, host. It returns null when the savepoint has no
 * backup object and wraps any failure in an ItemRecoveryServiceException.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DetectTransporterHostOperation {
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BackupObjectService backupObjectService;

    public TransporterHost run(Long savepointId) throws ItemRecoveryServiceException {
        try {
            Savepoint savepoint = gr.get(Savepoint.class, savepointId);
            BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
            if (backupObject==null) {
                return null;
            }
            // The repository and then the host are each reattached to the resolver, so each getter
            // is called on an attached entity.
            BackupRepository br = gr.reattach(backupObject.getRepository());
            return gr.reattach(br.getTransporterHost());
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }
}
