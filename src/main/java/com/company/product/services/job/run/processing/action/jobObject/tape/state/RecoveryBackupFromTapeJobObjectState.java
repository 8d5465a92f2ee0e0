/*
 * Mutable holder of one recovery-from-tape job object's progress: the savepoints to recover, the
 * current savepoint, the current and next tape cartridge, and the transporter host of the current
 * cartridge. Setters return this so calls can be chained, and the two query methods derive their
 * answers from the cartridge fields.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape.state;

import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

public class RecoveryBackupFromTapeJobObjectState {

    /**
     * Set only by the constructor, which stores the list as given, not a copy of it.
     */
    private List<Savepoint> savepointsForRecovery;
    private Savepoint currentSavepoint;
    private TapeCartridge currentCartridge;
    private TapeCartridge nextCartridge;
    private TransporterHost currentCartridgeTransporter;

    public RecoveryBackupFromTapeJobObjectState(List<Savepoint> savepointsForRecovery) {
        this.savepointsForRecovery = savepointsForRecovery;
    }

    public List<Savepoint> getSavepointsForRecovery() {
        return savepointsForRecovery;
    }

    public Savepoint getCurrentSavepoint() {
        return currentSavepoint;
    }

    public RecoveryBackupFromTapeJobObjectState setCurrentSavepoint(Savepoint currentSavepoint) {
        this.currentSavepoint = currentSavepoint;

        return this;
    }

    public TapeCartridge getCurrentCartridge() {
        return currentCartridge;
    }

    public RecoveryBackupFromTapeJobObjectState setCurrentCartridge(TapeCartridge currentCartridge) {
        this.currentCartridge = currentCartridge;

        return this;
    }

    public TapeCartridge getNextCartridge() {
        return nextCartridge;
    }

    public RecoveryBackupFromTapeJobObjectState setNextCartridge(TapeCartridge nextCartridge) {
        this.nextCartridge = nextCartridge;

        return this;
    }

    public TransporterHost getCurrentCartridgeTransporter() {
        return currentCartridgeTransporter;
    }

    public RecoveryBackupFromTapeJobObjectState setCurrentCartridgeTransporter(TransporterHost currentCartridgeTransporter) {
        this.currentCartridgeTransporter = currentCartridgeTransporter;

        return this;
    }


    public boolean hasNextCartridge() {
        return nextCartridge != null;
    }

    /**
     * True only when both cartridges are set and their ids are equal, for example current and next
     * both with id 7; a missing cartridge on either side gives false rather than an exception.
     */
    public boolean theSameCurrentAndNextCartridge() {
        return nextCartridge != null && currentCartridge != null && nextCartridge.getId().equals(currentCartridge.getId());
    }

}
