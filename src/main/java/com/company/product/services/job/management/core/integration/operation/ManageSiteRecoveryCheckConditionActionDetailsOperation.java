/*
 * Maps check-condition action details between a SiteRecoveryAction entity and its DTO. create and
 * update copy the same twelve fields from the DTO. They convert each enum-valued field into the
 * entity's nested enum class with convertTo and copy the search string, transporter id, host name
 * and target action UUIDs unchanged. create attaches a fresh details object, while update edits
 * the one the action already holds. createDto works in the reverse direction and, when a
 * transporter id is stored, loads that transporter host through the resolver to add its VID to the
 * DTO.
 */
package com.company.product.services.job.management.core.integration.operation;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;
import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryCheckConditionActionDetailsDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryCheckConditionActionDetails;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoveryCheckConditionActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    /**
     * This resolver is used only by createDto, to load the TransporterHost for a stored
     * transporter id.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // A new details object is built on each call and is attached to the action only at the
        // end. The DTO must carry check-condition details, or the chained calls below dereference
        // null.
        SiteRecoveryCheckConditionActionDetails checkConditionActionDetails = new SiteRecoveryCheckConditionActionDetails();
        SiteRecoveryCheckConditionActionDetailsDto checkConditionActionDetailsDto =  actionDto.getSiteRecoveryCheckConditionActionDetails();


        // Each setter returns the details object, which lets the calls chain. Both
        // actionIfTrueType and actionIfFalseType convert into the same ACTION_TYPE enum. The DTO's
        // transporterVid is not read in this direction.
        checkConditionActionDetails
            .setConditionType(convertTo(SiteRecoveryCheckConditionActionDetails.CONDITION_TYPE.class, checkConditionActionDetailsDto.getConditionType()))
            .setResourceType(convertTo(SiteRecoveryCheckConditionActionDetails.RESOURCE_TYPE.class, checkConditionActionDetailsDto.getResourceType()))
            .setIdentificationMethod(convertTo(SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD.class, checkConditionActionDetailsDto.getIdentificationMethod()))
            .setIdentificationMethodOption(convertTo(SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD_OPTIONS.class, checkConditionActionDetailsDto.getIdentificationMethodOption()))
            .setSearchString(checkConditionActionDetailsDto.getSearchString())
            .setSourceEndpoint(convertTo(SiteRecoveryCheckConditionActionDetails.SOURCE_ENDPOINT.class, checkConditionActionDetailsDto.getSourceEndpoint()))
            .setTransporterId(checkConditionActionDetailsDto.getTransporterId())
            .setIpHostname(checkConditionActionDetailsDto.getIpHostname())
            .setActionIfTrueType(convertTo(SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.class, checkConditionActionDetailsDto.getActionIfTrueType()))
            .setActionIfTrueTargetActionUuid(checkConditionActionDetailsDto.getActionIfTrueTargetActionUuid())
            .setActionIfFalseType(convertTo(SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.class, checkConditionActionDetailsDto.getActionIfFalseType()))
            .setActionIfFalseTargetActionUuid(checkConditionActionDetailsDto.getActionIfFalseTargetActionUuid());

        action.setSiteRecoveryCheckConditionActionDetails(checkConditionActionDetails);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        // The details the action already holds are edited in place, so they must exist. There is
        // no partial update: all twelve setters are called with whatever the DTO carries.
        SiteRecoveryCheckConditionActionDetails checkConditionActionDetails = existingAction.getSiteRecoveryCheckConditionActionDetails();
        SiteRecoveryCheckConditionActionDetailsDto checkConditionActionDetailsDto = actionDto.getSiteRecoveryCheckConditionActionDetails();

        // The field list and conversions mirror create. A field added to one of them must also be
        // added to the other and to createDto, or the directions drift apart.
        checkConditionActionDetails
            .setConditionType(convertTo(SiteRecoveryCheckConditionActionDetails.CONDITION_TYPE.class, checkConditionActionDetailsDto.getConditionType()))
            .setResourceType(convertTo(SiteRecoveryCheckConditionActionDetails.RESOURCE_TYPE.class, checkConditionActionDetailsDto.getResourceType()))
            .setIdentificationMethod(convertTo(SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD.class, checkConditionActionDetailsDto.getIdentificationMethod()))
            .setIdentificationMethodOption(convertTo(SiteRecoveryCheckConditionActionDetails.IDENTIFICATION_METHOD_OPTIONS.class, checkConditionActionDetailsDto.getIdentificationMethodOption()))
            .setSearchString(checkConditionActionDetailsDto.getSearchString())
            .setSourceEndpoint(convertTo(SiteRecoveryCheckConditionActionDetails.SOURCE_ENDPOINT.class, checkConditionActionDetailsDto.getSourceEndpoint()))
            .setTransporterId(checkConditionActionDetailsDto.getTransporterId())
            .setIpHostname(checkConditionActionDetailsDto.getIpHostname())
            .setActionIfTrueType(convertTo(SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.class, checkConditionActionDetailsDto.getActionIfTrueType()))
            .setActionIfTrueTargetActionUuid(checkConditionActionDetailsDto.getActionIfTrueTargetActionUuid())
            .setActionIfFalseType(convertTo(SiteRecoveryCheckConditionActionDetails.ACTION_TYPE.class, checkConditionActionDetailsDto.getActionIfFalseType()))
            .setActionIfFalseTargetActionUuid(checkConditionActionDetailsDto.getActionIfFalseTargetActionUuid());
    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        // A fresh DTO is built on each call. The entity's details must be present, or the chain
        // below dereferences null.
        SiteRecoveryCheckConditionActionDetailsDto checkConditionActionDetailsDto = new SiteRecoveryCheckConditionActionDetailsDto();
        SiteRecoveryCheckConditionActionDetails checkConditionActionDetails = action.getSiteRecoveryCheckConditionActionDetails();

        // The reverse conversions target the DTO's nested enum classes, and the other fields are
        // copied unchanged.
        checkConditionActionDetailsDto
            .setConditionType(convertTo(SiteRecoveryCheckConditionActionDetailsDto.CONDITION_TYPE.class, checkConditionActionDetails.getConditionType()))
            .setResourceType(convertTo(SiteRecoveryCheckConditionActionDetailsDto.RESOURCE_TYPE.class, checkConditionActionDetails.getResourceType()))
            .setIdentificationMethod(convertTo(SiteRecoveryCheckConditionActionDetailsDto.IDENTIFICATION_METHOD.class, checkConditionActionDetails.getIdentificationMethod()))
            .setIdentificationMethodOption(convertTo(SiteRecoveryCheckConditionActionDetailsDto.IDENTIFICATION_METHOD_OPTIONS.class, checkConditionActionDetails.getIdentificationMethodOption()))
            .setSearchString(checkConditionActionDetails.getSearchString())
            .setSourceEndpoint(convertTo(SiteRecoveryCheckConditionActionDetailsDto.SOURCE_ENDPOINT.class, checkConditionActionDetails.getSourceEndpoint()))
            .setTransporterId(checkConditionActionDetails.getTransporterId())
            .setIpHostname(checkConditionActionDetails.getIpHostname())
            .setActionIfTrueType(convertTo(SiteRecoveryCheckConditionActionDetailsDto.ACTION_TYPE.class, checkConditionActionDetails.getActionIfTrueType()))
            .setActionIfTrueTargetActionUuid(checkConditionActionDetails.getActionIfTrueTargetActionUuid())
            .setActionIfFalseType(convertTo(SiteRecoveryCheckConditionActionDetailsDto.ACTION_TYPE.class, checkConditionActionDetails.getActionIfFalseType()))
            .setActionIfFalseTargetActionUuid(checkConditionActionDetails.getActionIfFalseTargetActionUuid());

        // transporterVid has no counterpart in the entity, so it is derived here. A null id skips
        // the lookup and leaves transporterVid unset on the DTO.
        Long transporterId = checkConditionActionDetails.getTransporterId();
        if (transporterId != null) {
            // The host is loaded by its stored id and passed to toVid. For example, a
            // transporterId of 7 leads to gr.get(TransporterHost.class, 7), and the VID of the
            // returned host is set on the DTO.
            TransporterHost transporterHost = gr.get(TransporterHost.class, transporterId);
            checkConditionActionDetailsDto.setTransporterVid(toVid(transporterHost));
        }
        // The DTO is attached only after the transporter lookup, so an exception from gr.get or
        // toVid leaves actionDto without check-condition details.
        actionDto.setSiteRecoveryCheckConditionActionDetails(checkConditionActionDetailsDto);
    }

}
