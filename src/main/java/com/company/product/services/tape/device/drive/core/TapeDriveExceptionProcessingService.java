/*
 * Spring service that turns failures of tape drive operations into an ErrorInfoResponse holding an
 * alarm event, an alert text and a reason text. getErrorInfo routes plugin TapeExceptions to
 * handlePluginException and every other throwable to handleException. Each handler picks the alarm
 * from the failure kind, the request action and whether a cartridge is present, and hands cases it
 * does not know to the inherited common handlers.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.AbstractTapeExceptionProcessingService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError182;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.drive.core.exception.TapeDriveBusyException;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.event.EventError211;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.operation.exception.DuplicateOperationException;

import org.springframework.stereotype.Service;

@Service
public class TapeDriveExceptionProcessingService extends AbstractTapeExceptionProcessingService
{

    /**
     * The instanceof check is what makes the TapeException cast in handlePluginException succeed;
     * callers that skip getErrorInfo must keep that precondition themselves.
     */
    @Override
    public ErrorInfoResponse getErrorInfo(ErrorInfoRequest request)
    {
        if (request.getThrowable() instanceof TapeException)
        {
            return handlePluginException(request);
        } else
        {
            return handleException(request);
        }
    }

    /**
     * Needs a TapeException as the throwable and a TapeDrive as the tape device, or the casts
     * throw ClassCastException.
     */
    public ErrorInfoResponse handlePluginException(ErrorInfoRequest request)
    {
        TapeException t = (TapeException) request.getThrowable();
        Job job = request.getJob();
        TapeDrive drive = (TapeDrive) (request.getTapeDevice());
        TapeCartridge cartridge = request.getTapeCartridge();
        BasicEvent alarm = null;
        String alert = null;
        String reasonText = null;
        // A plugin exception without a reason code gets no logging here and goes straight to the
        // common handler.
        if (t.getReason() != null)
        {
            // The reason is logged before the switch, so it is also logged for reasons that the
            // default branch then hands to the common handler.
            alerter.l7error(Lang.get("services.tape.handle.plugin.exception", t.getReason()));
            switch (t.getReason())
            {
                case TAPE_DRIVE_BUSY:
                    reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);

                    // REFRESH gets EventError216 naming the drive component. Any other action gets
                    // EventError228 when a cartridge is known, or else EventError257 for the drive
                    // alone.
                    switch (request.getAction())
                    {
                        case REFRESH:
                            alarm = new EventError216(job, drive, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE));
                            break;
                        default:
                            if (cartridge != null)
                            {
                                alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
                            } else
                            {
                                alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
                            }

                    }
                    // The busy alert is set for every action and carries the drive name and its
                    // device type.
                    alert = Lang.get("services.tape.alert.sdrive.is.busy", new Object[]{drive.getName(), getDeviceType(drive)});
                    break;
                case TAPE_DRIVE_EMPTY:
                    reasonText = getReasonText(REASON_ERROR.DRIVE_EMPTY);
                    switch (request.getAction())
                    {
                        case REFRESH:
                            alarm = new EventError217(job, drive, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE), null, getReasonType(REASON_TYPE.EMPTY));
                            break;
                        // SCAN and ERASE share EventError182, which receives the cartridge even
                        // when it is null.
                        case SCAN:
                        case ERASE:
                            alarm = new EventError182(job, drive, getActionName(request.getAction()), cartridge);
                            break;
                        default:
                            if (cartridge != null)
                            {
                                alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
                            } else
                            {
                                alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
                            }
                    }
                    alert = Lang.get("services.tape.alert.sdrive.is.empty", new Object[]{drive.getName(), getDeviceType(drive)});
                    break;
                case DEVICE_REQUIRES_CLEANING:
                    reasonText = getReasonText(REASON_ERROR.DEVICE_REQUIRE_CLEAN);
                    // Only REFRESH raises an alarm here. For other actions the alarm stays null,
                    // so the response carries just the alert and the reason.
                    switch (request.getAction())
                    {
                        case REFRESH:
                            alarm = new EventError211(job, drive, null);
                            break;
                        default:
                            break;
                    }
                    alert = Lang.get("services.tape.alert.sdrive.requires.cleaning", new Object[]{drive.getName(), getDeviceType(drive)});
                    break;
                case UNABLE_TO_REWIND:
                    // No alert text is set for rewind failures, so the response has a null alert.
                    reasonText = getUnableToRewindReasonText(drive, cartridge, null);
                    if (cartridge != null)
                    {
                        alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
                    } else
                    {
                        alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
                    }
                    break;
                default:
                    // Unlisted reasons return the common handler's response at once and skip the
                    // response built below.
                    return handleCommonPluginException(request);
            }
            ;
        } else
        {
            return handleCommonPluginException(request);
        }
        // Reached only by the four handled reasons; the alarm may be null, as in the cleaning case
        // for actions other than REFRESH.
        return new ErrorInfoResponse(alarm, alert, reasonText);

    }

    public ErrorInfoResponse handleException(ErrorInfoRequest request)
    {
        Throwable t = request.getThrowable();
        BasicEvent alarm = null;
        String alert = null;
        String reasonText = null;
        // Lock failures and duplicate operations are reported exactly like a busy drive:
        // EventError257 on the request's device and a fixed alert without drive details.
        if (t instanceof TapeDriveBusyException || t instanceof LockServiceException || t instanceof DuplicateOperationException)
        {
            reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
            alarm = new EventError257(request.getTapeDevice(), getActionName(request.getAction()), reasonText);
            alert = Lang.get("services.tape.alert.drive.busy");
        } else if (t instanceof TapeDriveRequireCleaningException)
        {
            TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;
            Job job = request.getJob();
            // The drive comes from the exception, not from the request, so the alert names the
            // drive that needs cleaning.
            TapeDrive drive = (TapeDrive) (exception.getDrive());
            reasonText = getReasonText(REASON_ERROR.DEVICE_REQUIRE_CLEAN);
            // As in the plugin path, only REFRESH gets an EventError211 alarm, and other actions
            // return a null alarm.
            switch (request.getAction())
            {
                case REFRESH:
                    alarm = new EventError211(job, drive, null);
                    break;
                default:
                    break;
            }
            alert = Lang.get("services.tape.alert.sdrive.requires.cleaning", new Object[]{drive.getName(), getDeviceType(drive)});
            return new ErrorInfoResponse(alarm, alert, reasonText);
        } else
        {
            return handleCommonException(request);
        }
        return new ErrorInfoResponse(alarm, alert, reasonText);
    }

}
