/*
 * Manages tape location entities: it creates, updates, loads and removes them, and checks whether
 * one may be removed. Every method catches any Throwable and rethrows it wrapped in
 * TapeLocationServiceException, so callers handle a single checked type. canRemove asks the
 * cartridge, drive, library and media pool services for items tied to the location, and it allows
 * removal only when none are found. remove does not run that check itself, so a caller that wants
 * the guard must call canRemove first.
 */
package com.company.product.services.tape.location.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.call.CreateTapeLocationRequest;
import com.company.product.services.tape.location.core.call.UpdateTapeLocationRequest;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.TapeMediaPoolService;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TapeLocationService {
    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeDriveService tapeDriveService;
    @Autowired
    private TapeLibraryService tapeLibraryService;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    private TapeMediaPoolService tapeMediaPoolService;

    /**
     * Added and Updated come from two separate getCurrentDatetime calls, so on a new location they
     * can differ by the time between the calls. No id is set here, and the location returned is
     * the same instance that was handed to gr.save.
     */
    public TapeLocation create(CreateTapeLocationRequest request) throws TapeLocationServiceException {
        try {
            TapeLocation location =
                    new TapeLocation()
                            .setName(request.getName())
                            .setDescription(request.getDescription())
                            .setAdded(DatetimeUtils.getCurrentDatetime())
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(location);
            return location;
        } catch (Throwable t) {
            throw new TapeLocationServiceException(t);
        }
    }

    /**
     * Looks the location up by the request id and overwrites name and description exactly as
     * given, so a null description clears the stored one. Added is left untouched and only Updated
     * is refreshed. If the lookup yields null, the chained setName throws NullPointerException,
     * and the catch wraps it like any other failure.
     */
    public TapeLocation update(UpdateTapeLocationRequest request) throws TapeLocationServiceException {
        try {
            TapeLocation tapeLocation = gr.get(TapeLocation.class, request.getId());
            tapeLocation
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(tapeLocation);
            return tapeLocation;
        } catch (Throwable t) {
            throw new TapeLocationServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(TapeLocation tapeLocation) throws TapeLocationServiceException {
        try {
            List<TapeCartridge> cartridges = tapeCartridgeService.getByLocation(tapeLocation);
            List<TapeDrive> drives = tapeDriveService.getByLocation(tapeLocation);
            List<TapeLibrary> libraries = tapeLibraryService.getByLocation(tapeLocation);
            List<TapeMediaPool> mediaPools = tapeMediaPoolService.getByLocation(tapeLocation);

            // Items are gathered in a fixed order: cartridges, drives, libraries, then media
            // pools. That order is kept in the response. The last constructor argument is true
            // only for an empty list. For example, one cartridge and two drives give three
            // blocking items and false.
            List<Identifiable> blockingItems = new ArrayList<>();
            blockingItems.addAll(cartridges);
            blockingItems.addAll(drives);
            blockingItems.addAll(libraries);
            blockingItems.addAll(mediaPools);

            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new TapeLocationServiceException(t);
        }
    }

    /**
     * Passes the entity straight to gr.remove without consulting canRemove.
     */
    public void remove(TapeLocation tapeLocation) throws TapeLocationServiceException {
        try {
            gr.remove(tapeLocation);
        } catch (Throwable t) {
            throw new TapeLocationServiceException(t);
        }
    }

    public TapeLocation load(Long id) throws TapeLocationServiceException {
        try {
            // A null id returns null without any lookup, rather than raising an exception.
            if (null == id)
                return null;
            return gr.get(TapeLocation.class, id);
        } catch (Throwable t) {
            throw new TapeLocationServiceException(t);
        }
    }
}
