/*
 * Base class for tape operations that gives subclasses the injected tape, lock, transporter,
 * plugin and backup services plus small helpers for handling failures. The helpers let a subclass
 * abort once its TapeActivityOperation reports stopped, turn a failure and its alarm into a
 * cartridge state, and tell whether a failure came from a write-protected cartridge.
 */
package com.company.product.services.tape.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeEventHandlingService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.event.EventError200;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.location.core.TapeLocationService;
import com.company.product.services.tape.pool.core.TapeMediaPoolService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTapeOperation {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected PluginService pluginService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeEventHandlingService tapeEventHandlingService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    @Autowired
    protected TapeBackupService tapeBackupService;

    @Autowired
    protected BackupObjectService backupObjectService;

    @Autowired
    protected TapeLocationService tapeLocationService;

    @Autowired
    protected TapeMediaPoolService tapeMediaPoolService;

    @Autowired
    protected TapeCartridgeDiscoverService tapeCartridgeDiscoverService;

    /**
     * Stopping is signalled by an exception, so a subclass that calls this check leaves its
     * current step at once instead of testing a returned flag.
     */
    protected void checkStoppedActivity(TapeActivityOperation tapeOperation) throws StoppedTapeOperationException {
        if (tapeOperation.isStopped()) {
            throw new StoppedTapeOperationException();
        }
    }

    /**
     * The throwable is checked before the alarm, so a TapeCartridgeDiffIdentifierException gives
     * INACCESSIBLE even when the alarm is an EventError200; an EventError200 alone gives WARNING,
     * and everything else, including a null alarm, gives ERROR.
     */
    protected TapeCartridge.TAPE_CARTRIDGE_STATE_INFO getGeneralState(Throwable t, BasicEvent alarm) {
        if (t instanceof TapeCartridgeDiffIdentifierException) {
            return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE;
        }
        if (alarm instanceof EventError200) {
            return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING;
        }
        return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR;
    }

    /**
     * True only for a TapeException whose reason is CARTRIDGE_PROTECTED; any other exception type,
     * a null throwable or any other reason gives false.
     */
    protected boolean isFailedByWriteProtected(Throwable t){
        if(isTapeException(t)){
            // The cast cannot fail because isTapeException has just confirmed the type.
            TapeException te = (TapeException) t;
            if (TapeConstants.REASON.CARTRIDGE_PROTECTED == te.getReason()){
                return true;
            }
        }
        return false;
    }

    /**
     * A null throwable yields false, since instanceof is false for null.
     */
    protected boolean isTapeException(Throwable t){
        return t instanceof TapeException;
    }
}
