/*
 * Converts the failback details of a site recovery action between the DTO form and the persisted
 * model form, and cleans up custom state on action objects. create builds new details from the
 * DTO, update merges the DTO into the existing details so that entries matched by key are reused
 * in place, and createDto converts the model back to a DTO. Both create and update convert
 * containers before objects, because each object's parent container is looked up by source vid in
 * the merged container list. The three merge helpers follow one pattern: index the existing
 * entries by key, update each match or append a new entry, then drop persisted entries whose key
 * was not matched.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsObjectDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsContainer;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring bean whose only fields are the two injected collaborators, so separate calls share no
 * mutable state of their own.
 */
@Component
public class ManageSiteRecoveryFailbackActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    /**
     * Passed to InventoryUtils to look up inventory items by vid: the source item whose name
     * becomes an object's target name, and each component mapping's source component.
     */
    @Autowired
    private GenericResolver genericResolver;

    /**
     * Cleans up custom state on action objects, both in remove and when an update drops persisted
     * objects.
     */
    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * Builds new details, assuming the DTO carries failback details with non-null container and
     * object lists, because both lists are iterated. Passing null as each existing list means
     * every DTO entry produces a new model entry.
     */
    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryFailbackActionDetails actionDetails = new SiteRecoveryFailbackActionDetails();
        SiteRecoveryFailbackActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryFailbackActionDetails();

        // Containers are converted first because fromObjectDto needs them to link each object to
        // its parent container.
        List<SiteRecoveryFailbackActionDetailsContainer> sourceContainerList = fromContainerDto(
                actionDetailsDto.getContainers(), null);
        // A non-null excludedVid array is wrapped with Arrays.asList, giving a fixed-size list
        // backed by that array, and a null array stays null. An empty array therefore becomes an
        // empty list, while createDto turns an empty list back into null.
        actionDetails.setObjects(fromObjectDto(actionDetailsDto.getObjects(), null, sourceContainerList, action))
                .setContainers(sourceContainerList)
                .setPowerSourceVmsOff(actionDetailsDto.isPowerSourceVmsOff())
                .setTargetLocationType(DtoHelperService.convertTo(
                        SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.class,
                        actionDetailsDto.getTargetLocationType()))
                .setExcludedVid(
                        actionDetailsDto.getExcludedVid() != null ? Arrays.asList(actionDetailsDto.getExcludedVid())
                                : null)
                .setPolicyRuleGroup(fromPolicyRuleGroupDto(actionDetailsDto.getPolicyRuleGroup(), null));
        // The details take effect only once they are attached to the action.
        action.setSiteRecoveryFailbackActionDetails(actionDetails);
    }

    /**
     * Merges the DTO into the details already attached to the action, which must be non-null.
     * Scalar fields are overwritten from the DTO, including with nulls, and the lists are
     * reconciled by key.
     */
    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        SiteRecoveryFailbackActionDetails actionDetails = existingAction.getSiteRecoveryFailbackActionDetails();
        SiteRecoveryFailbackActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryFailbackActionDetails();
        // The existing lists are handed to the merge helpers, which change them in place and
        // return those same instances.
        List<SiteRecoveryFailbackActionDetailsObject> objects = actionDetails.getObjects();
        List<SiteRecoveryFailbackActionDetailsContainer> containers = actionDetails.getContainers();

        List<SiteRecoveryFailbackActionDetailsContainer> sourceContainerList = fromContainerDto(
                actionDetailsDto.getContainers(), containers);

        // The policy rule group is merged into the current group, so an existing group instance is
        // reused when the DTO still carries rules.
        actionDetails.setObjects(fromObjectDto(actionDetailsDto.getObjects(), objects, sourceContainerList,
                existingAction)).setContainers(sourceContainerList)
                .setPowerSourceVmsOff(actionDetailsDto.isPowerSourceVmsOff())
                .setTargetLocationType(DtoHelperService.convertTo(
                        SiteRecoveryFailbackActionDetails.TARGET_LOCATION_TYPE.class,
                        actionDetailsDto.getTargetLocationType()))
                .setExcludedVid(
                        actionDetailsDto.getExcludedVid() != null ? Arrays.asList(actionDetailsDto.getExcludedVid())
                                : null)
                .setPolicyRuleGroup(fromPolicyRuleGroupDto(actionDetailsDto.getPolicyRuleGroup(),
                        actionDetails.getPolicyRuleGroup()));
    }

    /**
     * Only objects that have an id and a non-null custom state are passed to cleanup. When none
     * qualify, the cleanup service is not called.
     */
    @Override
    public void remove(SiteRecoveryAction existingAction, boolean keepPhysicalItems) {
        try {
            List<? extends SourceObject> soCleanCustomState = existingAction.getObjects();
            List<SourceObject> actionObjectCleanCustomState = soCleanCustomState.stream()
                    .filter(object -> (object.getId() != null && object.getCustomState() != null))
                    .collect(Collectors.toList());
            if (!actionObjectCleanCustomState.isEmpty()) {
                jobOperationUtilityService.cleanupCustomState(existingAction, actionObjectCleanCustomState);
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * Reverse mapping of create. getExcludedVid() must return a non-null list, because its size is
     * read directly. For example, ["a","b"] becomes a two-element array and an empty list becomes
     * null.
     */
    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryFailbackActionDetailsDto actionDetailsDto = new SiteRecoveryFailbackActionDetailsDto();
        SiteRecoveryFailbackActionDetails actionDetails = action.getSiteRecoveryFailbackActionDetails();
        actionDetailsDto.setObjects(toObjectDto(actionDetails.getObjects()))
                .setContainers(toContainerDto(actionDetails.getContainers()))
                .setPowerSourceVmsOff(actionDetails.isPowerSourceVmsOff())
                .setTargetLocationType(
                        DtoHelperService.convertTo(SiteRecoveryFailbackActionDetailsDto.TARGET_LOCATION_TYPE.class,
                                actionDetails.getTargetLocationType()))
                .setExcludedVid(
                        actionDetails.getExcludedVid().size() > 0 ? (actionDetails.getExcludedVid()
                                .toArray(new String[actionDetails.getExcludedVid().size()]))
                                : null)
                .setPolicyRuleGroup(toPolicyRuleGroupDto(actionDetails.getPolicyRuleGroup()));
        actionDto.setSiteRecoveryFailbackActionDetails(actionDetailsDto);
    }

    /**
     * Reconciles object DTOs with the existing objects by id. Example: with existing ids 1, 2, 3
     * and DTOs {id 1}, {id 2, planned for removal}, {no id}, object 1 is updated, a new object is
     * appended, and objects 2 and 3 are dropped (after custom-state cleanup when the action is
     * persisted), giving [1, new].
     */
    private List<SiteRecoveryFailbackActionDetailsObject> fromObjectDto(
            List<SiteRecoveryFailbackActionDetailsObjectDto> dtoList,
            List<SiteRecoveryFailbackActionDetailsObject> existingList,
            List<SiteRecoveryFailbackActionDetailsContainer> sourceContainerList, SiteRecoveryAction existingAction) {
        // Index of the merged containers by source vid. If two containers share a source vid, the
        // later one wins.
        Map<String, SiteRecoveryFailbackActionDetailsContainer> sourceContainerMap = new HashMap<>(
                sourceContainerList.size());
        for (SiteRecoveryFailbackActionDetailsContainer sourceContainer : sourceContainerList) {
            sourceContainerMap.put(sourceContainer.getSourceVid(), sourceContainer);
        }
        if (existingList == null) {
            existingList = new ArrayList<>();
        }
        // Existing objects indexed by id. An object without an id is stored under the null key and
        // can never be matched, because the lookup below needs a non-null DTO id.
        Map<Long, SiteRecoveryFailbackActionDetailsObject> existingMap = new HashMap<>(
                existingList.size());
        for (SiteRecoveryFailbackActionDetailsObject existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }
        // Ids of persisted objects that the DTO kept. Every persisted object whose id is missing
        // from this list is cleaned up and removed below.
        List<Long> updatedList = new ArrayList<>();
        for (SiteRecoveryFailbackActionDetailsObjectDto dto : dtoList) {
            // A skipped entry never adds its id to updatedList, so its persisted counterpart is
            // removed at the end.
            if (dto.isPlannedForRemoval()) {
                continue;
            }
            SiteRecoveryFailbackActionDetailsObject object;
            // A DTO whose id matches no existing object is treated as new. The id is not copied,
            // so a fresh object is created in its place.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                object = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                object = new SiteRecoveryFailbackActionDetailsObject();
                existingList.add(object);
            }

            // Resolves the inventory item for the source vid and stores its name as the target
            // name, so the name comes from inventory rather than from the DTO.
            String targetName = ((Identifiable) InventoryUtils.getExisting(genericResolver, dto.getSourceVid()))
                    .getName();

            // Every field is overwritten from the DTO, including with nulls. The parent container
            // becomes null when the DTO's parent source vid matches no merged container, and a
            // null app-aware flag is stored as false.
            object.setPosition(dto.getPosition())
                    .setSavepointVid(dto.getSavepointVid())
                    .setSourceVid(dto.getSourceVid())
                    .setTargetName(targetName)
                    .setTargetVid(dto.getTargetVid())
                    .setParentContainer(sourceContainerMap.get(dto.getParentContainerSourceVid()))
                    .setTargetLuVid(dto.getTargetLuVid())
                    .setLaunchIntoEc2Classic(dto.getLaunchIntoEc2Classic())
                    .setTargetInstanceType(dto.getTargetInstanceType())
                    .setTargetInstanceAccessType(dto.getTargetInstanceAccessType())
                    .setTargetVpcVid(dto.getTargetVpcVid())
                    .setTargetKeyPairVid(dto.getTargetKeyPairVid())
                    .setComponentMappings(fromComponentMappingDto(dto.getMappings(), object.getComponentMappings()))
                    .setTargetStoragePath(dto.getTargetStoragePath())
                    .setTargetStorageVid(dto.getTargetStorageVid())
                    .setTargetVmFolderVid(dto.getTargetVmFolderVid())
                    .setReipEnabled(dto.getReipEnabled())
                    .setReipCredentialVid(dto.getReipCredentialVid())
                    .setAppAwareEnabled(dto.getAppAwareEnabled() == null ? false : dto.getAppAwareEnabled())
                    .setCredentialVid(dto.getCredentialVid());
        }

        // Persisted objects that are no longer part of the action get their custom state cleaned up
        if (existingAction.getId() != null) {
            // Skipped for an action that has no id yet. Cleanup runs before removeIf so that the
            // departing objects are still in the list when they are filtered.
            try {
                List<SiteRecoveryFailbackActionDetailsObject> actionObjectCleanCustomState = existingList.stream()
                        .filter(existingObject -> (existingObject.getId() != null
                                && existingObject.getCustomState() != null && !updatedList
                                .contains(existingObject.getId())))
                        .collect(Collectors.toList());
                if (!actionObjectCleanCustomState.isEmpty()) {
                    jobOperationUtilityService.cleanupCustomState(existingAction, actionObjectCleanCustomState);
                }
            } catch (Exception ignore) {
            }
        }
        // New objects have a null id and always survive this filter. Only persisted objects left
        // unmatched are removed.
        existingList.removeIf(existingObject -> (existingObject.getId() != null && !updatedList
                .contains(existingObject.getId())));

        return existingList;
    }

    /**
     * Reconciles component mappings keyed by source vid rather than by id. dtoList must be
     * non-null. Example: existing mappings A (id 5) and B (id 6) with DTOs A and C update A,
     * append C, and remove B.
     */
    private List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> fromComponentMappingDto(
            ComponentMappingDto[] dtoList, List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> existingList) {
        if (existingList == null) {
            existingList = new ArrayList<>();
        }
        Map<String, SiteRecoveryFailbackActionDetailsObjectComponentMapping> existingMap = new HashMap<>(
                existingList.size());
        for (SiteRecoveryFailbackActionDetailsObjectComponentMapping existing : existingList) {
            existingMap.put(existing.getSourceVid(), existing);
        }
        List<String> updatedList = new ArrayList<>();

        for (ComponentMappingDto dto : dtoList) {
            SiteRecoveryFailbackActionDetailsObjectComponentMapping cm;
            // Matching by source vid means a DTO can refresh an existing mapping without carrying
            // its id.
            if (existingMap.containsKey(dto.getSourceVid())) {
                cm = existingMap.get(dto.getSourceVid());
                updatedList.add(dto.getSourceVid());
            } else {
                cm = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                existingList.add(cm);
            }
            // The source component is resolved again on every call, so a reused mapping picks up
            // the current inventory item for its source vid.
            cm.setSourceComponent((Identifiable) InventoryUtils.get(genericResolver, dto.getSourceVid()));
            cm.setSourceVid(dto.getSourceVid())
                    .setTargetVid(dto.getTargetVid())
                    .setTarget(dto.getTarget())
                    .setType(DtoHelperService.convertTo(ComponentMapping.MAPPING_TYPE.class, dto.getType()))
                    .setAvailabilityZoneVid(dto.getAvailabilityZoneVid())
                    .setSecurityGroupVids(dto.getSecurityGroupVids())
                    .setPrimaryIp(dto.getPrimaryIp());
        }
        // Mappings without an id are kept. A persisted mapping survives only when its source vid
        // appeared in the DTO array.
        existingList.removeIf(source -> (source.getId() != null && !updatedList
                .contains(source.getSourceVid())));
        return existingList;
    }

    /**
     * Reconciles containers by id with the same pattern as objects, but has no planned-for-removal
     * check: every DTO entry is kept, and persisted containers whose id is absent are removed.
     */
    private List<SiteRecoveryFailbackActionDetailsContainer> fromContainerDto(
            List<SiteRecoveryFailbackActionDetailsContainerDto> dtoList,
            List<SiteRecoveryFailbackActionDetailsContainer> existingList) {
        if (existingList == null) {
            existingList = new ArrayList<>();
        }
        Map<Long, SiteRecoveryFailbackActionDetailsContainer> existingMap = new HashMap<>(
                existingList.size());
        for (SiteRecoveryFailbackActionDetailsContainer existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }
        List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryFailbackActionDetailsContainerDto dto : dtoList) {
            SiteRecoveryFailbackActionDetailsContainer container;
            // A container DTO with an unknown or null id creates a new container, which is
            // appended with a null id.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                container = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                container = new SiteRecoveryFailbackActionDetailsContainer();
                existingList.add(container);
            }

            container.setPosition(dto.getPosition())
                    .setSourceVid(dto.getSourceVid())
                    .setTargetPath(dto.getTargetPath())
                    .setLaunchIntoEc2Classic(dto.getLaunchIntoEc2Classic())
                    .setTargetInstanceType(dto.getTargetInstanceType())
                    .setTargetStorageVid(dto.getTargetStorageVid())
                    .setTargetVmFolderVid(dto.getTargetVmFolderVid())
                    .setTargetLuVid(dto.getTargetLuVid())
                    .setTargetVpcVid(dto.getTargetVpcVid())
                    .setTargetSubnetVid(dto.getTargetSubnetVid())
                    .setTargetAvailabilityZoneVid(dto.getTargetAvailabilityZoneVid())
                    .setTargetSecurityGroupVids(dto.getTargetSecurityGroupVids())
                    .setTargetKeyPairVid(dto.getTargetKeyPairVid())
                    .setTargetInstanceAccessType(dto.getTargetInstanceAccessType());
        }
        // Runs after every DTO has been applied, so each container matched by id survives and each
        // unmatched persisted container is dropped.
        existingList.removeIf(source -> (source.getId() != null && !updatedList
                .contains(source.getId())));
        return existingList;
    }

    /**
     * Copies the id of each object, so a DTO sent back to update matches the same persisted object
     * instead of creating a new one.
     */
    private List<SiteRecoveryFailbackActionDetailsObjectDto> toObjectDto(
            List<SiteRecoveryFailbackActionDetailsObject> list) {
        List<SiteRecoveryFailbackActionDetailsObjectDto> dtoList = new ArrayList<>();
        list.forEach(obj -> {
            SiteRecoveryFailbackActionDetailsObjectDto dto = new SiteRecoveryFailbackActionDetailsObjectDto();
            dto.setId(obj.getId())
                    .setPosition(obj.getPosition())
                    .setSavepointVid(obj.getSavepointVid())
                    .setSourceVid(obj.getSourceVid())
                    .setTargetName(obj.getTargetName())
                    .setTargetVid(obj.getTargetVid())
                    .setParentContainerSourceVid(
                            obj.getParentContainer() != null ? obj.getParentContainer().getSourceVid() : null)
                    .setTargetLuVid(obj.getTargetLuVid())
                    .setLaunchIntoEc2Classic(obj.getLaunchIntoEc2Classic())
                    .setTargetInstanceType(obj.getTargetInstanceType())
                    .setTargetInstanceAccessType(obj.getTargetInstanceAccessType())
                    .setTargetVpcVid(obj.getTargetVpcVid())
                    .setTargetKeyPairVid(obj.getTargetKeyPairVid())
                    .setTargetStoragePath(obj.getTargetStoragePath())
                    .setTargetStorageVid(obj.getTargetStorageVid())
                    .setTargetVmFolderVid(obj.getTargetVmFolderVid())
                    .setReipEnabled(obj.getReipEnabled())
                    .setReipCredentialVid(obj.getReipCredentialVid())
                    .setAppAwareEnabled(obj.getAppAwareEnabled())
                    .setCredentialVid(obj.getCredentialVid())
                    .setMappings(toComponentMappingDto(obj.getComponentMappings()));

            dtoList.add(dto);
        });
        return dtoList;
    }

    /**
     * Builds an array with exactly one DTO per mapping, in list order, so list must be non-null.
     * The source identifier is copied out here but is not read back by fromComponentMappingDto.
     */
    private SiteRecoveryFailbackActionDetailsObjectComponentMappingDto[] toComponentMappingDto(
            List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> list) {
        int size = list.size();
        SiteRecoveryFailbackActionDetailsObjectComponentMappingDto[] componentMappingDtos =
                new SiteRecoveryFailbackActionDetailsObjectComponentMappingDto[size];
        for (int i = 0; i < size; i++) {
            SiteRecoveryFailbackActionDetailsObjectComponentMapping cm = list.get(i);
            SiteRecoveryFailbackActionDetailsObjectComponentMappingDto cmDto
                    = new SiteRecoveryFailbackActionDetailsObjectComponentMappingDto();
            cmDto.setType(
                    DtoHelperService.convertTo(ComponentMappingDto.MAPPING_TYPE.class, cm.getType()))
                    .setTargetVid(cm.getTargetVid())
                    .setSourceVid(cm.getSourceVid())
                    .setSecurityGroupVids(cm.getSecurityGroupVids())
                    .setAvailabilityZoneVid(cm.getAvailabilityZoneVid())
                    .setPrimaryIp(cm.getPrimaryIp())
                    .setTarget(cm.getTarget())
                    .setSourceIdentifier(cm.getSourceIdentifier());
            componentMappingDtos[i] = cmDto;
        }
        return componentMappingDtos;
    }

    /**
     * Copies the id of each container, so update can match the containers returned in a DTO.
     */
    private List<SiteRecoveryFailbackActionDetailsContainerDto> toContainerDto(
            List<SiteRecoveryFailbackActionDetailsContainer> list) {
        List<SiteRecoveryFailbackActionDetailsContainerDto> dtoList = new ArrayList<>();
        list.forEach(obj -> {
            SiteRecoveryFailbackActionDetailsContainerDto dto = new SiteRecoveryFailbackActionDetailsContainerDto();
            dto.setId(obj.getId())
                    .setPosition(obj.getPosition())
                    .setSourceVid(obj.getSourceVid())
                    .setTargetPath(obj.getTargetPath())
                    .setLaunchIntoEc2Classic(obj.getLaunchIntoEc2Classic())
                    .setTargetInstanceType(obj.getTargetInstanceType())
                    .setTargetLuVid(obj.getTargetLuVid())
                    .setTargetStorageVid(obj.getTargetStorageVid())
                    .setTargetVmFolderVid(obj.getTargetVmFolderVid())
                    .setTargetVpcVid(obj.getTargetVpcVid())
                    .setTargetSubnetVid(obj.getTargetSubnetVid())
                    .setTargetAvailabilityZoneVid(obj.getTargetAvailabilityZoneVid())
                    .setTargetSecurityGroupVids(obj.getTargetSecurityGroupVids())
                    .setTargetKeyPairVid(obj.getTargetKeyPairVid())
                    .setTargetInstanceAccessType(obj.getTargetInstanceAccessType());
            dtoList.add(dto);
        });
        return dtoList;
    }

    /**
     * Returns null when the DTO is null, has no rule array, or has an empty one, so an update with
     * no rules clears the group. Otherwise DtoHelperService applies the rules to the existing
     * group, or to a new one when none exists, and its result is used.
     */
    private PolicyRuleGroup fromPolicyRuleGroupDto(PolicyRuleGroupDto policyRuleGroupDto,
            PolicyRuleGroup existingPolicyRuleGroup) {
        if (policyRuleGroupDto != null
                && policyRuleGroupDto.getPolicyRules() != null
                && policyRuleGroupDto.getPolicyRules().length > 0) {
            // Both branches make the same update call and differ only in which group instance it
            // receives.
            if (existingPolicyRuleGroup == null) {
                existingPolicyRuleGroup = new PolicyRuleGroup();
                return DtoHelperService.updatePolicyRuleGroup(existingPolicyRuleGroup, policyRuleGroupDto);
            }
            return DtoHelperService.updatePolicyRuleGroup(existingPolicyRuleGroup, policyRuleGroupDto);
        }
        return null;
    }

    /**
     * Mirrors fromPolicyRuleGroupDto: a group that is null, has a null rule list, or has an empty
     * one is sent as null.
     */
    private PolicyRuleGroupDto toPolicyRuleGroupDto(PolicyRuleGroup policyRuleGroup) {
        if (policyRuleGroup != null
                && policyRuleGroup.getPolicyRules() != null && policyRuleGroup.getPolicyRules().size() > 0) {
            return DtoHelperService.createPolicyRuleGroupDto(policyRuleGroup);
        }
        return null;
    }

}
