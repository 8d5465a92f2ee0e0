/*
 * Base for tape device operations that builds progress listeners and raises tape alarms through
 * the inherited alerter. A listener takes progress values from 0 to 100 and runs each update as
 * the system account. On each update it stores the progress on the device through the inherited
 * tapeService and, when one was created, on a progress event. The alarm helpers choose the
 * severity and wrap the device and reason or cause in tape event objects.
 */
package com.company.product.services.tape.device.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.EventError221;
import com.company.product.services.tape.core.event.EventError222;
import com.company.product.services.tape.core.operation.AbstractTapeOperation;
import com.company.product.services.tape.device.core.model.TapeDevice;

public abstract class AbstractTapeDeviceOperation extends AbstractTapeOperation
{
    protected ProgressListener getProgressListener(@N AbstractEvent toCreate, TapeDevice tapeDevice, PlatformEventConstants.TYPE eventType)
    {
        // The event is created once, before any progress arrives. A null toCreate means only the
        // device progress is tracked; EVENT type creates an info event and any other type creates
        // an info alarm.
        Event event = (toCreate == null ? null :
                eventType == PlatformEventConstants.TYPE.EVENT ? alerter.eventInfo(EventConstants.SOURCE.TAPE, toCreate) : alerter.alarmInfo(EventConstants.SOURCE.TAPE, toCreate)
        );

        // One system account is created per listener, and its tenant is used for every progress
        // callback.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
            @Override
            public <T> T execute()
            {
                // The two updates are guarded separately, so a failure storing device progress
                // still lets the event update run. Errors are logged through the alerter and never
                // rethrown into the caller reporting progress.
                try
                {
                    tapeService.setProgress(tapeDevice, progress);
                } catch (Throwable t)
                {
                    alerter.error(t);
                }
                if (event != null)
                {
                    try
                    {
                        alerter.updateProgressAndDescription(event, progress, null);
                    } catch (EventServiceException e)
                    {
                        alerter.error(e);
                    }
                }
                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier())
        );
    }

    /**
     * Variant with the same 0 to 100 listener whose callback does nothing, so progress reports are
     * discarded.
     */
    protected ProgressListener getProgressListener()
    {
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
            @Override
            public <T> T execute()
            {

                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier())

        );
    }

    protected void createAlarmAttach(TapeDevice device, String reason, boolean silent)
    {
        // The silent flag is passed straight to setTransient on the event before the warning alarm
        // is raised.
        alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError221(device, reason).setTransient(silent));
    }

    protected void createAlarmDetach(TapeDevice device, Throwable t, boolean silent)
    {
        alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError222(device, t).setTransient(silent));
    }

    protected void createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo, BasicEvent event)
    {
        // Only the ERROR state raises an error alarm; every other state, including null, raises a
        // warning with the same event.
        if (TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR == stateInfo)
        {
            alerter.alarmError(EventConstants.SOURCE.TAPE, event);
        } else
        {
            alerter.alarmWarning(EventConstants.SOURCE.TAPE, event);
        }
    }
}
