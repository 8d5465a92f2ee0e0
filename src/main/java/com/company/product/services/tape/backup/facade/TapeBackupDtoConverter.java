/*
 * Builds the tape view of a backup object in a read-only transaction: whether any of its
 * savepoints on tape is incomplete, and why the object is locked. It reattaches the object,
 * chooses which savepoints to check, and stops at the first one that TapeBackupService does not
 * report as fully written. The lock reasons come from the lock service's status for the same
 * object.
 */
package com.company.product.services.tape.backup.facade;

import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.lock.LockService;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Converts a backup object kept on tape to its API view.
 */
@Service
public class TapeBackupDtoConverter {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private LockService lockService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private TapeBackupService tapeBackupService;

    /**
     * incompleteBackups tells whether some savepoint of a tape object (one without a repository),
     * or of those on the cartridge when one is given, was not written completely.
     */
    @Transactional(readOnly = true)
    public TapeBackupObjectDto toDto(BackupObject bo, @N TapeCartridge cartridge) throws TapeBackupServiceException {
        // Reattached within this transaction before its repository and savepoints are read.
        bo = gr.reattach(bo);
        // An object with a repository gets an empty list, so incompleteBackups is always false for
        // it; otherwise the object's own savepoints are checked, or, with a cartridge, all
        // savepoints on that cartridge.
        List<Savepoint> savepoints = bo.getRepository() != null ? Collections.emptyList()
                : cartridge == null ? bo.getSavepoints() : tapeBackupService.getSavepointsByTapeCartridge(cartridge);
        boolean incomplete = false;
        for (Savepoint savepoint : savepoints) {
            // With a cartridge, the list also holds other objects' savepoints, so only those whose
            // backup object id matches are checked; for a cartridge holding savepoints of objects
            // 5 and 7 and bo 5, only object 5's savepoints count.
            if ((cartridge == null || bo.getId().equals(savepoint.getBackupObjectSavepointId())) && !tapeBackupService.isFullySavepoint(savepoint)) {
                incomplete = true;
                break;
            }
        }
        return new TapeBackupObjectDto()
                .setIncompleteBackups(incomplete)
                .setLockReasons(dtoHelperService.getLockReasons(lockService.getLockedStatus(bo)));
    }
}
