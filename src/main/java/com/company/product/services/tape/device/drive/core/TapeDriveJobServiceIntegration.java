/*
 * Spring service giving jobs their tape drive operations. It refreshes drives through synchronous
 * discovery requests and updates a cartridge's header from live drive info. It also runs the
 * eject, erase and init operations and builds the plugin data storage for a cartridge's assigned
 * drive. For read and write activity it sets the cartridge status and emits a matching info event,
 * and the erase and init calls return the cartridge from gr.reattach after the operation.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractTapeEvent;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.EjectTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.drive.core.operation.EjectTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TapeDriveJobServiceIntegration implements TapeDeviceJobServiceIntegration
{
    /**
     * The qualifier selects the Alerter bean registered as "AlerterTape", which is used for the
     * activity events below.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    protected LockService lockService;
    @Autowired
    private TapeDriveService tapeDriveService;
    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;
    @Autowired
    private InitTapeCartridgeOperation initTapeCartridgeOperation;
    @Autowired
    private EjectTapeCartridgeOperation ejectTapeCartridgeOperation;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    protected TapeDrivePluginService tapeDrivePluginService;
    @Autowired
    protected TapeCartridgeDiscoverService tapeCartridgeDiscoverService;

    @Override
    public void refreshDeviceBeforeJobRun(Job job, TapeDevice tapeDevice) throws Throwable
    {
        // The drive is loaded with gr by the device's id instead of being cast. The refresh
        // request is marked as system-initiated and discover runs before the method returns.
        DiscoverTapeDriveRequest request = DiscoverTapeDriveRequest.createSyncRefreshRequest(job, gr.get(TapeDrive.class, tapeDevice.getId()), AbstractRequest.INITIATOR.SYSTEM, true);
        tapeDriveService.discover(request);
    }

    @Override
    public void refreshDeviceForNewTape(Job job, TapeDevice tapeDevice) throws Throwable
    {
        // Unlike refreshDeviceBeforeJobRun, the device is cast directly, so a device that is not a
        // TapeDrive throws ClassCastException.
        DiscoverTapeDriveRequest request = DiscoverTapeDriveRequest.createSyncRefreshRequest(job, (TapeDrive) tapeDevice, AbstractRequest.INITIATOR.SYSTEM, true);
        tapeDriveService.discover(request);
    }

    @Override
    public void updateTapeFreeSpace(TapeCartridgeContainer drive, TapeCartridge cartridge) throws Throwable
    {
        // The drive comes from gr.reattach, and its id selects the plugin drive service, which is
        // asked with the flags false and true.
        TapeDrive tapeDrive = (TapeDrive) gr.reattach(drive);
        com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId(), false, true);
        GetDriveInfoResponse response = tapeDriveService.getDriveInfo(pluginService, tapeDrive);
        // Only the cartridge part of the drive info response is used, to update the header of the
        // given cartridge.
        tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, response.getCartridge());
    }

    @Override
    public void ejectCartridge(Job job, TapeCartridge cartridge) throws Throwable
    {
        // Built with createSyncRequest, unlike the createAsyncRequest used after a job finishes.
        ejectTapeCartridgeOperation.run(EjectTapeCartridgeRequest.createSyncRequest(job, cartridge));
    }

    @Override
    public void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws Throwable
    {
        // Only cartridges in the BACKUP_FULL state are ejected after a job; any other cartridge
        // stays in the drive.
        if (TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_FULL == cartridge.getState())
        {
            ejectTapeCartridgeOperation.run(EjectTapeCartridgeRequest.createAsyncRequest(job, cartridge));
        }
    }

    @Override
    public TapeCartridge eraseCartridge(Job job, TapeCartridge cartridge) throws Throwable
    {
        // Always a QUICK erase. The caller gets the result of gr.reattach rather than the object
        // it passed in, so it should use the returned cartridge.
        eraseTapeCartridgeOperation.run(EraseTapeCartridgeRequest.createSyncRequest(job, cartridge, AbstractTapeDeviceRequest.ERASE_TYPE.QUICK));
        return gr.reattach(cartridge);
    }

    @Override
    public TapeCartridge initCartridge(Job job, TapeCartridge cartridge, String preTapeUuid) throws Throwable
    {
        // preTapeUuid is passed unchanged into the init request, and the returned cartridge again
        // comes from gr.reattach.
        initTapeCartridgeOperation.run(InitTapeCartridgeRequest.createSyncRequest(job, cartridge, preTapeUuid));
        return gr.reattach(cartridge);
    }

    @Override
    public PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge cartridge) throws TapeServiceException
    {
        // Any throwable from the drive lookup or the conversion is wrapped, so callers only need
        // to handle TapeServiceException.
        try
        {
            TapeDrive tapeDrive = tapeDriveService.getByAssignedCartridge(cartridge);
            return PluginDtoHelperService.toPluginType(tapeDrive, cartridge);
        } catch (Throwable t)
        {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public void generateActivity(TapeCartridge cartridge, String operationUuid, AbstractTapeJobEvent.ACTION action, AbstractTapeJobEvent.TYPE type, String failedReason, Event lastAlarm, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser) throws TapeServiceException
    {
        // With a null action or a null type nothing happens: no status change and no event.
        if (null != action && null != type)
        {
            AbstractTapeEvent event;
            // Only WRITE takes the write branch; any other action is handled as a read.
            if (AbstractTapeJobEvent.ACTION.WRITE == action)
            {
                // STARTED sets the status to WRITING, while OK, FAILED and STOPPED all set it back
                // to ONLINE. Only the FAILED event carries failedReason and lastAlarm.
                switch (type)
                {
                    case STARTED:
                        // The status is updated before the event is emitted, so if emitting the
                        // event fails the new status is already in place.
                        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
                        event = new TapeDriveWriteCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser);
                        break;
                    case OK:
                        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                        event = new TapeDriveWriteCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser);
                        break;
                    case FAILED:
                        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                        event = new TapeDriveWriteCartridgeFailedEvent(cartridge, operationUuid, failedReason, lastAlarm, initiator, initiatorUser);
                        break;
                    case STOPPED:
                        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                        event = new TapeDriveWriteCartridgeStoppedEvent(cartridge, operationUuid, initiator, initiatorUser);
                        break;
                    default:
                        throw new FeatureNotSupportedException("event type unsupported");
                }
                ;
            } else
            {
                // Same flow as the write branch, but STARTED sets READING and the read event
                // classes are used.
                switch (type)
                {
                    case STARTED:
                        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.READING);
                        event = new TapeDriveReadCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser);
                        break;
                    case OK:
                        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                        event = new TapeDriveReadCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser);
                        break;
                    case FAILED:
                        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                        event = new TapeDriveReadCartridgeFailedEvent(cartridge, operationUuid, failedReason, lastAlarm, initiator, initiatorUser);
                        break;
                    case STOPPED:
                        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
                        event = new TapeDriveReadCartridgeStoppedEvent(cartridge, operationUuid, initiator, initiatorUser);
                        break;
                    default:
                        throw new FeatureNotSupportedException("event type unsupported");
                }
                ;
            }
            // Single emission point for both branches, always at info level with the tape source.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, event);
        }
    }
}
