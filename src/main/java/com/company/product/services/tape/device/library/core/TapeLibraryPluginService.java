/*
 * Builds plugin-side tape library service handles for a stored library, and converts library
 * drives and slots into plugin request objects. Both overridden builders follow the same steps:
 * load the TapeLibrary by id, pack its identity, assigned host, block size and compression into a
 * GetTapeLibraryServiceRequest, ask the plugin tape service for a handle, and log the reply.
 * getSpecificService reads the library's current values and getDesiredValueSpecificService reads
 * its desired ones. The public getPluginTapeLibraryService overloads reach them through the
 * inherited getService and rethrow any failure as TapeLibraryServiceException.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.TapeDevicePluginServiceCacheable;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TapeLibraryPluginService extends TapeDevicePluginServiceCacheable {

    /**
     * Tape-specific alerter bean, used only to log each plugin service handle returned by the two
     * builders.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    /**
     * Resolver that loads the TapeLibrary entity by id at the start of each builder.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Source of the plugin tape service that turns a filled request into a library service handle.
     */
    @Autowired
    private TapeService tapeService;
    /**
     * Supplies the library's drive paths, current or desired, for the plugin identifier.
     */
    @Autowired
    private TapeLibraryService tapeLibraryService;

    // base
    @Override
    protected com.company.product.api.plugin.features.tape.library.TapeLibraryService getSpecificService(Long id)
            throws TapeServiceException {
        // Any Throwable, whether from loading, converting or the plugin call, is rethrown as
        // TapeServiceException, so callers see a single checked type.
        try {
            final TapeLibrary library = gr.get(TapeLibrary.class, id);

            // The identifier combines the current uuid and path with the drive paths that
            // tapeLibraryService gives for the plugin service.
            final PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(
                    library.getUuid(), library.getPath(),
                    tapeLibraryService.getDrivePathsForPluginService(library));

            final GetTapeLibraryServiceRequest serviceRequest =
                    new GetTapeLibraryServiceRequest();

            serviceRequest.setLibrary(libraryIdentifier);
            serviceRequest.setHostInfo(
                    PluginDtoHelperService.toPluginType(library.getAssignedTransporter()));
            serviceRequest.setBlockSize(library.getBlockSize());
            // The domain compression setting is converted to the plugin's
            // TAPE_CARTRIDGE_COMPRESSION constant.
            serviceRequest.setCartridgeCompression(
                    DtoHelperService.convertTo(
                            TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class,
                            library.getTapeCompression()));

            com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
                    tapeService.getPluginTapeService().getTapeLibraryService(serviceRequest);

            // Logs the handle's string form, prefixed by the library, before returning it.
            alerter.l7info(Options.prefixedBy(library),
                           "services.tape.library.get.plugin.service.response",
                           StringUtils.toString(pluginService));
            return pluginService;

        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    protected com.company.product.api.plugin.features.tape.library.TapeLibraryService getDesiredValueSpecificService(Long id) throws TapeServiceException {
        try {
            final TapeLibrary library = gr.get(TapeLibrary.class, id);

            // Same steps as getSpecificService, except that uuid, path, drive paths, host and
            // compression come from the library's desired values.
            final PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(
                    library.getUuidDesired(), library.getPathDesired(),
                    tapeLibraryService.getDesiredDrivePaths(library));

            final GetTapeLibraryServiceRequest serviceRequest =
                    new GetTapeLibraryServiceRequest();

            serviceRequest.setLibrary(libraryIdentifier);
            serviceRequest.setHostInfo(
                    PluginDtoHelperService.toPluginType(library.getAssignedTransporterDesired()));
            // Block size is read from the same getter as in getSpecificService, since no desired
            // block size is read here.
            serviceRequest.setBlockSize(library.getBlockSize());
            serviceRequest.setCartridgeCompression(
                    DtoHelperService.convertTo(
                            TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class,
                            library.getCompressionDesired()));

            com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
                    tapeService.getPluginTapeService().getTapeLibraryService(serviceRequest);

            alerter.l7info(Options.prefixedBy(library),
                           "services.tape.library.get.plugin.service.response",
                           StringUtils.toString(pluginService));
            return pluginService;

        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    // TapeLibraryService
    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(Long id)
            throws TapeLibraryServiceException {
        try {
            // Asks the inherited getService for current values (desiredValue false, isNew false),
            // and casts the result to the plugin library type; a failed cast is wrapped like any
            // other error.
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(id, false, false);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(Long id, boolean desiredValue)
            throws TapeLibraryServiceException {
        try {
            // Same as the one-argument form, but the caller chooses between current and desired
            // values.
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(id, desiredValue, false);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(Long id, boolean desiredValue, boolean isNew)
            throws TapeLibraryServiceException {
        try {
            // Passes both flags straight through to getService; all three overloads rethrow any
            // Throwable as TapeLibraryServiceException.
            return (com.company.product.api.plugin.features.tape.library.TapeLibraryService) getService(id, desiredValue, isNew);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    // helper methods
    public PluginTapeDriveIdentifier getPluginTapeDriveIdentifier(TapeLibraryDrive tapeLibraryDrive) {

        // Copies the drive's uuid, path and index into the plugin's drive identifier.
        return new PluginTapeDriveIdentifier(
                tapeLibraryDrive.getUuid(),
                tapeLibraryDrive.getPath(),
                tapeLibraryDrive.getIndex());
    }

    /**
     * Every call generates a new random UUID string for the request, while a null preUuid is sent
     * as the empty string.
     */
    public InitializeCartridgeRequest createTapeInitiatingRequest(
            TapeLibrary tapeLibrary, TapeLibraryDrive tapeLibraryDrive, String preUuid) {
        return new InitializeCartridgeRequest(
                getPluginTapeDriveIdentifier(tapeLibraryDrive),
                UUID.randomUUID().toString(),
                null == preUuid ? "" : preUuid,
                TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK,
                DtoHelperService.convertTo(
                        TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class,
                        tapeLibrary.getTapeCompression()),
                tapeLibrary.getBlockSize());
    }

    public PluginTapeLibrarySlot getPluginTapeLibrarySlot(TapeLibrarySlot tapeLibrarySlot) {
        // The slot index is passed through, and the domain slot type is converted to the plugin's
        // TAPE_SLOT_TYPE.
        return new PluginTapeLibrarySlot(
                tapeLibrarySlot.getIndex(),
                DtoHelperService.convertTo(TapeConstants.TAPE_SLOT_TYPE.class, tapeLibrarySlot.getType()));
    }

    public GetSlotInfoRequest getPluginGetSlotInfoRequest(TapeLibrarySlot tapeLibrarySlot) {
        // Wraps the converted plugin slot in a slot-info query.
        return new GetSlotInfoRequest(getPluginTapeLibrarySlot(tapeLibrarySlot));
    }
}
