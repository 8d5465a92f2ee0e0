/*
 * Remote API for tape locations. Each public method is exposed as a remoting method and guarded by
 * a Spring Security permission. The three that write or check removal also need a license property
 * set to true. It converts between TapeLocationDto and TapeLocation, delegates writes and the
 * removal check to TapeLocationService, and wraps any failure inside the try blocks as
 * TapeLocationManagementException. Argument checks run before each try, so what they throw reaches
 * the caller unwrapped. Removal is split into two calls: canRemove reports blocking items and
 * remove deletes without checking, so only a client that calls canRemove first gets the guard.
 */
package com.company.product.services.tape.location.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.location.TapeLocationManagement;
import com.company.product.api.services.tape.location.TapeLocationManagementException;
import com.company.product.api.services.tape.location.dto.TapeLocationDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.tape.location.core.TapeLocationService;
import com.company.product.services.tape.location.core.call.CreateTapeLocationRequest;
import com.company.product.services.tape.location.core.call.UpdateTapeLocationRequest;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(TapeLocationManagement.class)
public class TapeLocationFacade implements TapeLocationManagement {
    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeLocationService tapeLocationService;


    @Autowired
    private DtoHelperService dtoHelperService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_LOCATION")
    public List<TapeLocationDto> getLocations() throws TapeLocationManagementException {
        try {
            // Only id, name and description are copied into each DTO, so Added and Updated are not
            // exposed. The list is presized to the entity count and stays empty when there are no
            // locations.
            List<TapeLocation> items = gr.getAllSortedByName(TapeLocation.class);
            List<TapeLocationDto> locations = new ArrayList<>(items.size());
            if (CollectionUtils.isNotNullAndNotEmpty(items)) {
                for (TapeLocation l : items) {
                    locations.add(
                            new TapeLocationDto()
                                    .setId(l.getId())
                                    .setName(l.getName())
                                    .setDescription(l.getDescription())
                    );
                }
            }
            return locations;
        } catch (Throwable t) {
            throw new TapeLocationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_LOCATION")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public Long createOrUpdate(TapeLocationDto instance) throws TapeLocationManagementException {
        // These checks sit outside the try, so whatever ValidationUtils throws is not rewrapped as
        // TapeLocationManagementException.
        ValidationUtils.assertNotNull(instance, "common.error.empty.value", "instance");
        ValidationUtils.assertNotEmpty(instance.getName(), "common.error.empty.value", "instance.name");
        try {
            // An id that fails isValidId means a new location. Any other id selects the location
            // to update, and it travels in an UpdateTapeLocationRequest.
            boolean isNew = !ValidationUtils.isValidId(instance.getId());
            CreateTapeLocationRequest request = isNew ? new CreateTapeLocationRequest()
                    : new UpdateTapeLocationRequest().setId(instance.getId());
            request
                    .setName(instance.getName())
                    .setDescription(instance.getDescription());
            TapeLocation tapeLocation;
            if (isNew) {
                tapeLocation = tapeLocationService.create(request);
            } else {
                // The cast holds because the same isNew flag chose UpdateTapeLocationRequest when
                // the request was built.
                tapeLocation = tapeLocationService.update(((UpdateTapeLocationRequest) request));
            }
            // Returns the id of the created or updated location, which is how a client creating
            // one learns its new id.
            return tapeLocation.getId();
        } catch (Throwable t) {
            throw new TapeLocationManagementException(t);
        }
    }

    /**
     * Runs in a read-only transaction. The entity is fetched by id and passed to the service
     * check. The DTO is then built from the blocking items and owning job, while the service's
     * allowed flag is not passed to the helper explicitly.
     */
    @Override
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_TAPE_LOCATION")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public OperationCheckResponseDto canRemove(Long id) throws TapeLocationManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            TapeLocation tapeLocation = gr.get(TapeLocation.class, id);
            OperationCheckResponse response = tapeLocationService.canRemove(tapeLocation);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Throwable t) {
            throw new TapeLocationManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_LOCATION")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void remove(Long id) throws TapeLocationManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        try {
            // Deletes directly, so blocking cartridges, drives, libraries or media pools are not
            // checked on this path.
            TapeLocation tapeLocation = gr.get(TapeLocation.class, id);
            tapeLocationService.remove(tapeLocation);
        } catch (Throwable t) {
            throw new TapeLocationManagementException(t);
        }

    }
}
