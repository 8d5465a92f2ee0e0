/*
 * Exposes tape media pool management as a remote API: listing pools, creating or updating one from
 * a DTO, checking whether one can be removed, removing it, and reading its id and name. Each
 * method checks its arguments first, then loads entities through GenericResolver or
 * TapeMediaPoolService and hands changes to TapeMediaPoolService, which does the persistence and
 * the removal checks. Any Throwable raised after the argument checks is wrapped in
 * TapeMediaPoolManagementException, so callers see one exception type for failures. Viewing needs
 * the view permission, while changes and the removal check need the manage permission.
 */
package com.company.product.services.tape.pool.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.pool.TapeMediaPoolManagement;
import com.company.product.api.services.tape.pool.TapeMediaPoolManagementException;
import com.company.product.api.services.tape.pool.dto.TapeMediaPoolDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.tape.pool.core.TapeMediaPoolService;
import com.company.product.services.tape.pool.core.call.CreateTapeMediaPoolRequest;
import com.company.product.services.tape.pool.core.call.UpdateTapeMediaPoolRequest;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean registered as the remote implementation of TapeMediaPoolManagement; its three
 * collaborators are injected by field.
 */
@Service
@RemotingApiAction(TapeMediaPoolManagement.class)
public class TapeMediaPoolFacade implements TapeMediaPoolManagement
{
    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private TapeMediaPoolService tapePoolService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Lists the pools returned by getAllSortedByName as DTOs; unlike the other methods it carries
     * no license check, so it works without the tape creation license property.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_MEDIA_POOL")
    public List<TapeMediaPoolDto> getMediaPools() throws TapeMediaPoolManagementException
    {
        try
        {
            List<TapeMediaPool> items = genericResolver.getAllSortedByName(TapeMediaPool.class);
            // A null or empty result falls through to an immutable empty list, so this method
            // returns either a list or an exception, never null.
            if (CollectionUtils.isNotNullAndNotEmpty(items))
            {
                // Each entity maps field by field; a pool without a default offline location gets
                // a null location id rather than throwing a NullPointerException.
                return items.stream().map(mediaPool ->
                        new TapeMediaPoolDto()
                                .setId(mediaPool.getId())
                                .setName(mediaPool.getName())
                                .setDescription(mediaPool.getDescription())
                                .setDefaultOfflineLocationId(mediaPool.getDefaultOfflineLocation() != null ? mediaPool.getDefaultOfflineLocation().getId() : null)
                                .setAutoAddFreeTapes(mediaPool.getAutoAddFreeTapes())
                ).collect(Collectors.toList());
            }
            return Collections.emptyList();
        }
        catch (Throwable t)
        {
            // Wraps any failure, runtime errors from the resolver or the mapping included, so the
            // remote API surfaces a single checked exception type.
            throw new TapeMediaPoolManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_MEDIA_POOL")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public Long createOrUpdate(TapeMediaPoolDto instance) throws TapeMediaPoolManagementException
    {
        // These checks sit outside the try block, so their errors reach the caller as
        // ValidationUtils throws them rather than wrapped.
        ValidationUtils.assertNotNull(instance, "common.error.empty.value", "instance");
        ValidationUtils.assertNotEmpty(instance.getName(), "common.error.empty.value", "instance.name");

        try
        {
            // An id that isValidId rejects marks a new pool; any id it accepts means updating the
            // existing pool with that id.
            boolean isNew = !ValidationUtils.isValidId(instance.getId());

            // UpdateTapeMediaPoolRequest is held through the CreateTapeMediaPoolRequest type, so
            // the shared setters below fill both kinds, and only the update path carries the id.
            CreateTapeMediaPoolRequest request = isNew ? new CreateTapeMediaPoolRequest() : new UpdateTapeMediaPoolRequest().setId(instance.getId());
            request.setName(instance.getName())
                    .setDescription(instance.getDescription())
                    .setDefaultOfflineLocationId(instance.getDefaultOfflineLocationId())
                    .setAutoAddFreeTapes(instance.getAutoAddFreeTapes());

            TapeMediaPool tapePool;
            if (isNew)
            {
                tapePool = tapePoolService.create(request);
            }
            else
            {
                // The cast holds because the update request was built exactly when isNew is false.
                tapePool = tapePoolService.update((UpdateTapeMediaPoolRequest) request);
            }
            // Returns the id of the saved entity, which the caller needs after a create since the
            // DTO came in without a valid id.
            return tapePool.getId();
        }
        catch (Throwable t)
        {
            throw new TapeMediaPoolManagementException(t);
        }
    }

    /**
     * Read-only check of whether the pool could be removed; the blocking items and owning job from
     * the service's answer are turned into a DTO for the client, and nothing is changed.
     */
    @Override
    @RemotingApiMethod
    @Transactional(readOnly = true)
    @Secured("PERMISSION_MANAGE_TAPE_MEDIA_POOL")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public OperationCheckResponseDto canRemove(Long id) throws TapeMediaPoolManagementException
    {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try
        {
            TapeMediaPool tapePool = genericResolver.get(TapeMediaPool.class, id);
            OperationCheckResponse response = tapePoolService.canRemove(tapePool);
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        }
        catch (Throwable t)
        {
            throw new TapeMediaPoolManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_TAPE_MEDIA_POOL")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public void remove(Long id) throws TapeMediaPoolManagementException
    {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try
        {
            // The whole entity is resolved here and passed to the service, the same way canRemove
            // looks up the pool it checks.
            TapeMediaPool tapePool = genericResolver.get(TapeMediaPool.class, id);
            tapePoolService.remove(tapePool);
        }
        catch (Throwable t)
        {
            throw new TapeMediaPoolManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_TAPE_MEDIA_POOL")
    @Licensed(property = LicensingConstants.PROPERTY.CONFIGURATION_CAN_CREATE_TAPE, value = true)
    public TapeMediaPoolDto getTapeMediaPoolInfo(Long id) throws TapeMediaPoolManagementException
    {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try
        {
            // Only id and name are filled; description, offline location and the auto-add flag
            // stay unset, unlike the DTOs from getMediaPools.
            TapeMediaPoolDto dto = new TapeMediaPoolDto();
            // Loads through TapeMediaPoolService, unlike canRemove and remove, which resolve the
            // pool through GenericResolver.
            TapeMediaPool tapeMediaPool = tapePoolService.load(id);
                      dto.setId(tapeMediaPool.getId())
                         .setName(tapeMediaPool.getName());

            return dto;
        }
        catch (Throwable t)
        {
            throw new TapeMediaPoolManagementException(t);
        }
    }

}
