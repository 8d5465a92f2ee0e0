/*
 * Looks up a stored standalone drive by id and asks the plugin tape service for a drive service
 * that addresses it. The service is built either from the drive's current settings or from its
 * pending desired ones. Both builders fill a GetTapeDriveServiceRequest the same way and pass it
 * to getPluginService, which makes the plugin call and logs the result against the drive. Callers
 * go through getPluginTapeDriveService, which hands the id and flags to the inherited getService
 * and wraps every failure. In this file TapeDriveService is the imported plugin interface, which
 * shadows the service class of the same simple name in this package.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.TapeDevicePluginServiceCacheable;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Resolves the plugin-side service for a stored standalone drive, built from either its current or
 * its desired configuration.
 */
@Service
public class TapeDrivePluginService extends TapeDevicePluginServiceCacheable {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeService tapeService;

    /**
     * Any failure, including a drive that cannot be loaded or a plugin error, comes out as
     * TapeServiceException. Compression is converted from the entity enum to the plugin's
     * cartridge compression type.
     */
    @Override
    protected TapeDriveService getSpecificService(Long id) throws TapeServiceException {
        try {
            TapeDrive drive = gr.get(TapeDrive.class, id);
            GetTapeDriveServiceRequest serviceRequest = new GetTapeDriveServiceRequest()
                    .setDrive(new PluginTapeDriveIdentifier(drive.getUuid(), drive.getPath()))
                    .setHostInfo(PluginDtoHelperService.toPluginType(drive.getAssignedTransporter()))
                    .setBlockSize(drive.getBlockSize())
                    .setCartridgeCompression(DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, drive.getTapeCompression()));
            return getPluginService(drive, serviceRequest);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Same as getSpecificService, but the uuid, path, transporter and compression come from the
     * desired values.
     */
    @Override
    protected TapeDriveService getDesiredValueSpecificService(Long id) throws TapeServiceException {
        try {
            TapeDrive drive = gr.get(TapeDrive.class, id);
            // Block size is the current one here too, since the entity keeps no desired block
            // size.
            GetTapeDriveServiceRequest serviceRequest = new GetTapeDriveServiceRequest()
                    .setDrive(new PluginTapeDriveIdentifier(drive.getUuidDesired(), drive.getPathDesired()))
                    .setHostInfo(PluginDtoHelperService.toPluginType(drive.getAssignedTransporterDesired()))
                    .setBlockSize(drive.getBlockSize())
                    .setCartridgeCompression(DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, drive.getCompressionDesired()));
            return getPluginService(drive, serviceRequest);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    private TapeDriveService getPluginService(TapeDrive drive, GetTapeDriveServiceRequest serviceRequest) throws Throwable {
        // Throws whatever the plugin call throws; both builders wrap it.
        TapeDriveService pluginService = tapeService.getPluginTapeService().getTapeDriveService(serviceRequest);
        alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.get.plugin.service.response", StringUtils.toString(pluginService));
        return pluginService;
    }

    public TapeDriveService getPluginTapeDriveService(Long id) throws TapeDriveServiceException {
        // Uses current values, and does not ask for a new service.
        return getPluginTapeDriveService(id, false, false);
    }

    /**
     * isNew drops a cached service and builds it again.
     */
    public TapeDriveService getPluginTapeDriveService(Long id, boolean desiredValue, boolean isNew) throws TapeDriveServiceException {
        try {
            // The cast holds only if getService returns a plugin drive service; any failure there,
            // a wrong type included, becomes TapeDriveServiceException.
            return (TapeDriveService) getService(id, desiredValue, isNew);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Each call generates a fresh random cartridge uuid. A null preUuid is sent as an empty
     * string; compression and block size are the drive's current ones.
     */
    public InitializeCartridgeRequest createTapeInitiatingRequest(TapeDrive tapeDrive, String preUuid) {
        // The erase type is always QUICK, and a null block size is passed on as null.
        return new InitializeCartridgeRequest(
                UUID.randomUUID().toString(),
                null == preUuid ? "" : preUuid,
                TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK,
                DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeDrive.getTapeCompression()),
                tapeDrive.getBlockSize());
    }
}
