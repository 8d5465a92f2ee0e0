/*
 * Copies start/stop VM action details between DTO and entity: VM objects, the containers they
 * belong to, an excluded-vid list and an optional policy rule group. create and update both run
 * fromContainerDto before fromObjectDto, because each object finds its parent by sourceVid in the
 * container list that step returns. On update, existing rows are reused by id, rows whose id the
 * DTO omits are dropped, and DTO entries without a matching id become new rows. createDto maps the
 * other way and turns an empty excluded-vid list or a group without rules into null.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryStartStopVmActionDetailsObjectDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryStartStopVmActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryStartStopVmActionDetailsContainer;
import com.company.product.services.job.management.core.model.SiteRecoveryStartStopVmActionDetailsObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoveryStartStopVmActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    @Override
    public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryStartStopVmActionDetails actionDetails = new SiteRecoveryStartStopVmActionDetails();

        SiteRecoveryStartStopVmActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryStartStopVmActionDetails();

        // Containers are built first; fromObjectDto needs this list to link each object to its
        // parent container.
        List<SiteRecoveryStartStopVmActionDetailsContainer> sourceContainerList = fromContainerDto(actionDetailsDto.getContainers(), null);
        actionDetails
                .setObjects(fromObjectDto(actionDetailsDto.getObjects(), null, sourceContainerList))
                .setContainers(sourceContainerList)
                .setExcludedVid(actionDetailsDto.getExcludedVid() != null ? Arrays.asList(actionDetailsDto.getExcludedVid()) : null)
                .setPolicyRuleGroup(fromPolicyRuleGroupDto(actionDetailsDto.getPolicyRuleGroup(), null));

        action.setSiteRecoveryStartStopVmActionDetails(actionDetails);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
        SiteRecoveryStartStopVmActionDetails actionDetails = existingAction.getSiteRecoveryStartStopVmActionDetails();

        SiteRecoveryStartStopVmActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryStartStopVmActionDetails();

        // The entity's current lists are passed to the merge helpers and edited in place, so the
        // setters below receive the same list objects back.
        List<SiteRecoveryStartStopVmActionDetailsObject> objects = actionDetails.getObjects();
        List<SiteRecoveryStartStopVmActionDetailsContainer> containers = actionDetails.getContainers();

        List<SiteRecoveryStartStopVmActionDetailsContainer> sourceContainerList = fromContainerDto(actionDetailsDto.getContainers(), containers);
        actionDetails
                .setObjects(fromObjectDto(actionDetailsDto.getObjects(), objects, sourceContainerList))
                .setContainers(sourceContainerList)
                .setExcludedVid(actionDetailsDto.getExcludedVid() != null ? Arrays.asList(actionDetailsDto.getExcludedVid()) : null)
                .setPolicyRuleGroup(fromPolicyRuleGroupDto(actionDetailsDto.getPolicyRuleGroup(), actionDetails.getPolicyRuleGroup()));

    }

    @Override
    public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
        SiteRecoveryStartStopVmActionDetailsDto actionDetailsDto = new SiteRecoveryStartStopVmActionDetailsDto();

        SiteRecoveryStartStopVmActionDetails actionDetails = action.getSiteRecoveryStartStopVmActionDetails();

        // size() is called on excludedVid without a check, so the entity must hold a non-null
        // list; an empty one maps to null in the DTO.
        actionDetailsDto
                .setObjects(toObjectDto(actionDetails.getObjects()))
                .setContainers(toContainerDto(actionDetails.getContainers()))
                .setExcludedVid(actionDetails.getExcludedVid().size() > 0 ? actionDetails.getExcludedVid().toArray(new String[actionDetails.getExcludedVid().size()]) : null)
                .setPolicyRuleGroup(toPolicyRuleGroupDto(actionDetails.getPolicyRuleGroup()));
        actionDto.setSiteRecoveryStartStopVmActionDetails(actionDetailsDto);
    }

    /**
     * Example: existing objects with ids 5 and 6, DTO entries with id 5 and a null id; object 5 is
     * updated and kept, a new object is appended, and 6 is removed because no DTO entry named it.
     */
    private List<SiteRecoveryStartStopVmActionDetailsObject> fromObjectDto(List<SiteRecoveryStartStopVmActionDetailsObjectDto> dtoList,
                                                                           List<SiteRecoveryStartStopVmActionDetailsObject> existingList,
                                                                           List<SiteRecoveryStartStopVmActionDetailsContainer> sourceContainerList) {
        // If two containers share a sourceVid, the later one wins; an object whose parent
        // sourceVid matches no container gets a null parent.
        Map<String, SiteRecoveryStartStopVmActionDetailsContainer> sourceContainerMap = new HashMap<>(sourceContainerList.size());
        for (SiteRecoveryStartStopVmActionDetailsContainer sourceContainer : sourceContainerList) {
            sourceContainerMap.put(sourceContainer.getSourceVid(), sourceContainer);
        }

        // create passes null, so a fresh list collects only new objects.
        if (existingList == null) {
            existingList = new ArrayList<>();
        }

        Map<Long, SiteRecoveryStartStopVmActionDetailsObject> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryStartStopVmActionDetailsObject existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }

        final List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryStartStopVmActionDetailsObjectDto dto : dtoList) {
            SiteRecoveryStartStopVmActionDetailsObject object;
            // A DTO id that matches no existing row is not an error; a new row is created and the
            // DTO id is not copied onto it.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                object = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                object = new SiteRecoveryStartStopVmActionDetailsObject();
                existingList.add(object);
            }

            object
                    .setPosition(dto.getPosition())
                    .setSourceVid(dto.getSourceVid())
                    .setParentContainer(sourceContainerMap.get(dto.getParentContainerSourceVid()));
        }

        // Rows without an id, including the rows appended above, are kept; rows with an id survive
        // only if a DTO entry named it.
        existingList.removeIf(obj -> obj.getId() != null && !updatedList.contains(obj.getId()));

        return existingList;
    }


    /**
     * Same merge as fromObjectDto without parent linking; containers are matched to DTO entries by
     * id, not by sourceVid.
     */
    private List<SiteRecoveryStartStopVmActionDetailsContainer> fromContainerDto(List<SiteRecoveryStartStopVmActionDetailsContainerDto> dtoList, List<SiteRecoveryStartStopVmActionDetailsContainer> existingList) {
        if (existingList == null) {
            existingList = new ArrayList<>();
        }

        Map<Long, SiteRecoveryStartStopVmActionDetailsContainer> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryStartStopVmActionDetailsContainer existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }

        final List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryStartStopVmActionDetailsContainerDto dto : dtoList) {
            SiteRecoveryStartStopVmActionDetailsContainer source;

            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                source = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                source = new SiteRecoveryStartStopVmActionDetailsContainer();
                existingList.add(source);
            }

            source
                    .setPosition(dto.getPosition())
                    .setSourceVid(dto.getSourceVid());
        }

        existingList.removeIf(obj -> obj.getId() != null && !updatedList.contains(obj.getId()));

        return existingList;
    }

    private List<SiteRecoveryStartStopVmActionDetailsObjectDto> toObjectDto(List<SiteRecoveryStartStopVmActionDetailsObject> list) {
        List<SiteRecoveryStartStopVmActionDetailsObjectDto> dtoList = new ArrayList<>();

        // Positions are narrowed with intValue, and the parent is reported by its sourceVid, the
        // same key fromObjectDto uses to link it back.
        list.forEach(obj -> dtoList.add(new SiteRecoveryStartStopVmActionDetailsObjectDto()
                .setId(obj.getId())
                .setPosition(obj.getPosition().intValue())
                .setSourceVid(obj.getSourceVid())
                .setParentContainerSourceVid(obj.getParentContainer() != null ? obj.getParentContainer().getSourceVid() : null))
        );

        return dtoList;
    }

    private List<SiteRecoveryStartStopVmActionDetailsContainerDto> toContainerDto(List<SiteRecoveryStartStopVmActionDetailsContainer> list) {
        List<SiteRecoveryStartStopVmActionDetailsContainerDto> dtoList = new ArrayList<>();

        list.forEach(obj -> dtoList.add(new SiteRecoveryStartStopVmActionDetailsContainerDto()
                .setId(obj.getId())
                .setPosition(obj.getPosition().intValue())
                .setSourceVid(obj.getSourceVid()))
        );

        return dtoList;
    }

    /**
     * The group is kept only when the DTO has at least one rule; otherwise null is returned, which
     * on update replaces the existing group on the details.
     */
    private PolicyRuleGroup fromPolicyRuleGroupDto(PolicyRuleGroupDto policyRuleGroupDto, PolicyRuleGroup existingPolicyRuleGroup) {
        if (policyRuleGroupDto != null && policyRuleGroupDto.getPolicyRules() != null && policyRuleGroupDto.getPolicyRules().length > 0) {
            if (existingPolicyRuleGroup == null) {
                existingPolicyRuleGroup = new PolicyRuleGroup();
            }
            // The existing group, or a new one, is passed to
            // DtoHelperService.updatePolicyRuleGroup, and its return value is what gets stored.
            return DtoHelperService.updatePolicyRuleGroup(existingPolicyRuleGroup, policyRuleGroupDto);
        } else {
            return null;
        }
    }

    private PolicyRuleGroupDto toPolicyRuleGroupDto(PolicyRuleGroup policyRuleGroup) {
        // An entity group with a null or empty rule list maps to a null DTO, mirroring
        // fromPolicyRuleGroupDto.
        if (policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && policyRuleGroup.getPolicyRules().size() > 0) {
            return DtoHelperService.createPolicyRuleGroupDto(policyRuleGroup);
        } else {
            return null;
        }
    }
}
