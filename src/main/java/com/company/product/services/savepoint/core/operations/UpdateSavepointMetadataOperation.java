/*
 * Rewrites stored metadata for a list of savepoint ids, one at a time. For each id it loads the
 * savepoint and locks it with an edit-metadata reason. It then builds metadata carrying the
 * current expiration date with job retention off, stores it, and unlocks. Errors go to the backup
 * alerter and do not stop the remaining ids.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateSavepointMetadataOperation {
    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private LockService lockService;

    @Autowired
    private SavepointService savepointService;

    /**
     * Each updateMetadata call catches its own failures, so this outer catch only sees failures of
     * the iteration itself, such as a null list.
     */
    public void run(List<Long> savepointExpirationList) {
        try {
            savepointExpirationList.forEach(spId -> updateMetadata(spId));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void updateMetadata(Long spId) {
        // Starts as null so the finally block still runs when loading or locking throws before a
        // lock exists; unlock then receives that null.
        LockResult lockResult = null;
        try {
            Savepoint savepoint = gr.get(Savepoint.class, spId);
            lockResult = lockService.lock(savepoint,
                    LockOwner.create("services.backup.repo.lock.sp.edit.meta"),
                    LockingConstants.LOCK_REASON.EDIT_SAVEPOINT_METADATA );

            // Both building and storing the metadata happen while the savepoint lock is held.
            byte[] savepointMetadata = savepointService.editSavepointMetadata(new EditSavepointMetadataRequest(savepoint)
                    .setExpired(savepoint.getExpirationDate())
                    .setUseJobRetention(false));

            savepointService.updateSavepointMetadata(savepoint, savepointMetadata);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            lockService.unlock(lockResult);
        }
    }
}
