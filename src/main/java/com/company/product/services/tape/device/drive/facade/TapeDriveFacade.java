/*
 * Exposes standalone tape drive management over the remoting API. The create and update methods
 * turn a TapeStandaloneDriveDto into a save request through fillData and pass it to
 * TapeDriveService. They then queue an attach of the saved drive and return the id taken from the
 * saved entity, not any result of the attach. getDrive reads one drive through the GenericResolver
 * and maps it back with toDto. Failures inside each method's try block are rethrown wrapped in
 * TapeDriveManagementException, but argument checks placed before the try escape unwrapped.
 */
package com.company.product.services.tape.device.drive.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.tape.device.standalonedrive.TapeDriveManagement;
import com.company.product.api.services.tape.device.standalonedrive.TapeDriveManagementException;
import com.company.product.api.services.tape.device.standalonedrive.dto.PhysicalTapeStandaloneDriveDto;
import com.company.product.api.services.tape.device.standalonedrive.dto.TapeStandaloneDriveDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.CreateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.SaveTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.UpdateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Implements the TapeDriveManagement contract, and each public method carries its own annotations
 * for permission and licence checks. Viewing a drive needs a different permission from creating or
 * updating one.
 */
@Service
@RemotingApiAction(TapeDriveManagement.class)
public class TapeDriveFacade implements TapeDriveManagement
{
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeDriveService tapeDriveService;
    @Autowired
    private LockService lockService;

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_DRIVE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public Long create(TapeStandaloneDriveDto instance) throws TapeDriveManagementException
    {
        // This check sits before the try, so any error it raises reaches the caller as raised
        // rather than wrapped in TapeDriveManagementException.
        ValidationUtils.assertNotNull(instance, "common.error.empty.value", "instance");
        try
        {
            CreateTapeDriveRequest request = new CreateTapeDriveRequest();
            // Copies the DTO fields into the create request. instance.getDrive() must not be null,
            // otherwise the dereference throws inside the try and surfaces wrapped.
            fillData(instance, request);
            // The order matters: create returns the persisted TapeDrive, and that same object is
            // handed to the attach request below.
            TapeDrive tapeDrive = tapeDriveService.create(request);

            // create always is followed by attach
            AttachTapeDriveRequest attachRequest = new AttachTapeDriveRequest();
            attachRequest.setTapeDrive(tapeDrive);
            // The attach is flagged async, reports errors as alerts and is recorded as
            // user-initiated. Unlike the update path, it does not ask for desired values.
            attachRequest
                    .setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.attach(attachRequest);

            // result

            return tapeDrive.getId();
        } catch (Throwable t)
        {
            throw new TapeDriveManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_DRIVE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public TapeStandaloneDriveDto getDrive(final Long id) throws TapeDriveManagementException
    {
        // Same pattern as create: an invalid id is rejected before the try, so its error is not
        // wrapped.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try
        {
            // The lookup and the mapping both run inside the resolver's read closure, so toDto
            // works on the entity within the same read as gr.get. The unchecked cast to T lets the
            // closure return the DTO.
            return gr.readAndReturn(new ExecuteAndReturnClosure()
            {
                @Override
                public <T> T execute() throws Exception
                {
                    TapeDrive tapeDrive;
                    // no lock
                    tapeDrive = gr.get(TapeDrive.class, id);
                    // A valid id with no stored drive fails here, inside the try, so the caller
                    // receives it wrapped in TapeDriveManagementException.
                    ValidationUtils.assertNotNull(tapeDrive, "common.no.item");
                    TapeStandaloneDriveDto dto = toDto(tapeDrive);
                    return (T) dto;
                }
            });
        } catch (Throwable t)
        {
            throw new TapeDriveManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_DRIVE")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public Long update(TapeStandaloneDriveDto instance) throws TapeDriveManagementException
    {
        ValidationUtils.assertNotNull(instance, "common.error.empty.value", "instance");
        // An update needs an existing drive, so both the instance and its id are checked up front,
        // outside the try.
        ValidationUtils.assertValidId(instance.getId(), "common.error.valid.id", "instance.id");
        try
        {
            UpdateTapeDriveRequest request = new UpdateTapeDriveRequest();
            fillData(instance, request);
            // The saved drive's StateInfo decides below whether a re-attach is queued.
            TapeDrive tapeDrive = tapeDriveService.update(request);

            // re-attach when the drive is pending creation or has changes to apply
            StateInfo stateInfo = tapeDrive.getStateInfo();
            boolean isCreate = stateInfo.getChangeStatus().createIsPending();
            boolean hasChangesAndAttached = stateInfo.getChangeStatus().hasChanges() && stateInfo.getAttached();
            boolean hasChangesAndInaccessible = stateInfo.getChangeStatus().hasChanges() && stateInfo.getState().isInaccessible();

            // Re-attach runs when creation is still pending, or when changes exist and the drive
            // is either attached or inaccessible. Example: changes pending on an attached,
            // accessible drive gives hasChangesAndAttached true, so the attach runs. Changes
            // pending on a detached, accessible drive leaves all three flags false, so the edits
            // are saved and the id is returned without any attach.
            if (isCreate || hasChangesAndInaccessible || hasChangesAndAttached)
            {
                AttachTapeDriveRequest attachRequest = new AttachTapeDriveRequest();
                attachRequest.setTapeDrive(tapeDrive);
                // Tells the attach to apply the desired values just saved, which the create path
                // does not request.
                attachRequest.setUseDesiredValues(true);
                attachRequest
                        .setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                        .setInitiator(AbstractRequest.INITIATOR.USER);
                tapeDriveService.attach(attachRequest);
            }

            // result

            return tapeDrive.getId();
        } catch (Throwable t)
        {
            throw new TapeDriveManagementException(t);
        }
    }

    //
    // utility methods
    //

    private void fillData(TapeStandaloneDriveDto instance, SaveTapeDriveRequest request)
    {
        // Shared by create and update through their common SaveTapeDriveRequest type. Compression
        // is converted from the API enum to TapeDevice.TAPE_COMPRESSION, and every other field is
        // passed through as given, nulls included.
        request
                .setId(instance.getId())
                .setUuid(instance.getDrive().getUuid())
                .setDeviceName(instance.getDrive().getDeviceName())
                .setPath(instance.getDrive().getPath())
                .setName(instance.getName())
                .setTransporterId(instance.getTransporterId())
                .setCompression(DtoHelperService.convertTo(TapeDevice.TAPE_COMPRESSION.class, instance.getCompression()))
                .setBlockSize(instance.getBlockSize())
                .setLocationId(instance.getLocationId())
                .setOfflineLocationId(instance.getOfflineLocationId())
                .setMediaPoolId(instance.getMediaPoolId());
    }

    /**
     * Builds the API DTO from the drive's current values, not its desired ones, and nests a
     * PhysicalTapeStandaloneDriveDto holding uuid, path and device name. The drive must have an
     * assigned transporter, since its id and name are read without a null check. A missing
     * location is checked and yields a null location id and name.
     */
    private TapeStandaloneDriveDto toDto(TapeDrive tapeDrive)
    {
        PhysicalTapeStandaloneDriveDto physicalDriveInfo = new PhysicalTapeStandaloneDriveDto()
                .setUuid(tapeDrive.getUuid())
                .setPath(tapeDrive.getPath())
                .setDeviceName(tapeDrive.getDeviceName());

        // locking

        lockService.getLockedStatus(tapeDrive);

        // result

        TapeStandaloneDriveDto dto = new TapeStandaloneDriveDto()
                .setId(tapeDrive.getId())
                .setName(tapeDrive.getName())
                .setCompression(DtoHelperService.convertTo(ApiConstants.TAPE_COMPRESSION.class, tapeDrive.getTapeCompression()))
                .setBlockSize(tapeDrive.getBlockSize())
                .setTransporterId(tapeDrive.getAssignedTransporter().getId())
                .setTransporterName(tapeDrive.getAssignedTransporter().getName())
                .setLocationId(tapeDrive.getLocation() != null ? tapeDrive.getLocation().getId() : null)
                .setLocationName(tapeDrive.getLocation() != null ? tapeDrive.getLocation().getName() : null)
                .setMediaPoolId(CommonUtils.getId(tapeDrive.getDefaultMediaPool()))
                .setMediaPoolName(CommonUtils.getName(tapeDrive.getDefaultMediaPool()))
                .setOfflineLocationId(CommonUtils.getId(tapeDrive.getDefaultOfflineLocation()))
                .setOfflineLocationName(CommonUtils.getName(tapeDrive.getDefaultOfflineLocation()))
                .setDrive(physicalDriveInfo);
        return dto;
    }
}
