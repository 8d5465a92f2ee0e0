/*
 * Device-dependent steps of a tape job, each implemented once for libraries and once for
 * standalone drives. TapeService returns the matching implementation by device type, with null
 * going to the drive one. Most steps take the job and may throw any Throwable. The data-storage
 * and activity steps narrow this to TapeServiceException.
 */
package com.company.product.services.tape.device.core.integration;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

/**
 * What a tape job does with its device, done one way for standalone drives and another for
 * libraries.
 */
public interface TapeDeviceJobServiceIntegration {

    /**
     * Called before the job starts to use the device.
     */
    void refreshDeviceBeforeJobRun(Job job, TapeDevice tapeDevice) throws Throwable;

    /**
     * Called when the job needs the device looked at again for another tape.
     */
    void refreshDeviceForNewTape(Job job, TapeDevice tapeDevice) throws Throwable;

    /**
     * The container and cartridge are passed separately, so the free space is written for the
     * given cartridge in the given drive.
     */
    void updateTapeFreeSpace(TapeCartridgeContainer drive, TapeCartridge cartridge) throws Throwable;

    void ejectCartridge(Job job, TapeCartridge cartridge) throws Throwable;

    /**
     * Puts the cartridge into the drive. A standalone drive holds its only cartridge already, so
     * there is nothing to do.
     */
    default void loadCartridge(Job job, TapeCartridge targetCartridge, Drive toDrive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws Throwable {
    }

    void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws Throwable;

    /**
     * Returns a cartridge, and callers go on with that instance instead of the one they passed in.
     */
    TapeCartridge eraseCartridge(Job job, TapeCartridge cartridge) throws Throwable;

    /**
     * preTapeUuid is handed through with the cartridge to be initialised.
     */
    TapeCartridge initCartridge(Job job, TapeCartridge cartridge, String preTapeUuid) throws Throwable;

    PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge cartridge) throws TapeServiceException;

    /**
     * Records an event for the cartridge, tied to the operation uuid. The action and type come
     * from AbstractTapeJobEvent, and the initiator and user are passed with them.
     */
    void generateActivity(TapeCartridge cartridge, String operationUuid, AbstractTapeJobEvent.ACTION action, AbstractTapeJobEvent.TYPE type,
                          String failedReason, Event lastAlarm, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) throws TapeServiceException;
}
