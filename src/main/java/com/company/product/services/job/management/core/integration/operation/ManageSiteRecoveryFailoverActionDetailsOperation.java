/*
 * Converts failover action details between the API DTOs and the model, both for a new action and
 * when merging into one that already exists. Containers are always converted first, because
 * objects find their parent container by the container's source vid in that fresh list. On update,
 * the existing object, container and component-mapping lists are passed in and edited in place.
 * Rows matched by id (or by source vid for mappings) are changed, unmatched DTO rows are appended,
 * and persisted rows that no DTO matched are removed. createDto walks the same tree the other way
 * and sends ids back so that a later update can match them.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsObjectDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsContainer;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsObjectComponentMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoveryFailoverActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {
	/**
	 * Used to look up inventory items by vid: the target name of each object and the source
	 * component of each mapping come from here, not from the DTO.
	 */
	@Autowired
	private GenericResolver gr;

	@Override
	public void create(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
		SiteRecoveryFailoverActionDetails actionDetails = new SiteRecoveryFailoverActionDetails();
		SiteRecoveryFailoverActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryFailoverActionDetails();

		// A null existing list makes every container new; this list is then the lookup source for
		// the objects' parent containers below.
		List<SiteRecoveryFailoverActionDetailsContainer> sourceContainerList =
				fromContainerDto(actionDetailsDto.getContainers(), null);

		// A null excluded-vid array is stored as null rather than as an empty list, and a policy
		// rule group with no rules is stored as null.
		actionDetails
				.setObjects(fromObjectDto(actionDetailsDto.getObjects(), null, sourceContainerList))
				.setContainers(sourceContainerList)
                .setPowerSourceVmsOff(actionDetailsDto.isPowerSourceVmsOff())
                .setExcludedVid(actionDetailsDto.getExcludedVid() != null ? 
                        Arrays.asList(actionDetailsDto.getExcludedVid()) : null)
                .setPolicyRuleGroup(fromPolicyRuleGroupDto(actionDetailsDto.getPolicyRuleGroup(), null));

		action.setSiteRecoveryFailoverActionDetails(actionDetails);
	}

	@Override
	public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
		// Update edits the details already attached to the action instead of building new ones, so
		// child rows keep their identity where ids match.
		SiteRecoveryFailoverActionDetails actionDetails = existingAction.getSiteRecoveryFailoverActionDetails();
		SiteRecoveryFailoverActionDetailsDto actionDetailsDto = actionDto.getSiteRecoveryFailoverActionDetails();

		List<SiteRecoveryFailoverActionDetailsObject> objects = actionDetails.getObjects();
		List<SiteRecoveryFailoverActionDetailsContainer> containers = actionDetails.getContainers();

		// Containers are merged before objects for the same reason as in create: objects must link
		// to the merged container instances, not to stale ones.
		List<SiteRecoveryFailoverActionDetailsContainer> sourceContainerList =
				fromContainerDto(actionDetailsDto.getContainers(), containers);

		actionDetails
				.setObjects(fromObjectDto(actionDetailsDto.getObjects(), objects, sourceContainerList))
				.setContainers(sourceContainerList)
                .setPowerSourceVmsOff(actionDetailsDto.isPowerSourceVmsOff())
                .setExcludedVid(actionDetailsDto.getExcludedVid() != null ? 
                        Arrays.asList(actionDetailsDto.getExcludedVid()) : null)
                .setPolicyRuleGroup(fromPolicyRuleGroupDto(actionDetailsDto.getPolicyRuleGroup(), 
                        actionDetails.getPolicyRuleGroup()));
	}

	@Override
	public void createDto(SiteRecoveryAction action, SiteRecoveryActionDto actionDto) {
		SiteRecoveryFailoverActionDetailsDto actionDetailsDto = new SiteRecoveryFailoverActionDetailsDto();
		SiteRecoveryFailoverActionDetails actionDetails = action.getSiteRecoveryFailoverActionDetails();

		actionDetailsDto.setObjects(toObjectDto(actionDetails.getObjects()))
				.setContainers(toContainerDto(actionDetails.getContainers()))
                .setPowerSourceVmsOff(actionDetails.isPowerSourceVmsOff())
                .setExcludedVid(actionDetails.getExcludedVid().size() > 0 ? 
                                actionDetails.getExcludedVid().toArray(new String[actionDetails.getExcludedVid().size()]) : null)
                .setPolicyRuleGroup(toPolicyRuleGroupDto(actionDetails.getPolicyRuleGroup()));

		actionDto.setSiteRecoveryFailoverActionDetails(actionDetailsDto);
	}

	/**
	 * Merge example: existing ids 1 and 2; the DTOs are id 1, id 2 flagged for removal, and one
	 * with no id. Object 1 is updated, a new object is appended, and 2 is dropped because it never
	 * reaches updatedList. The result is [1, new].
	 */
	private List<SiteRecoveryFailoverActionDetailsObject> fromObjectDto(
			List<SiteRecoveryFailoverActionDetailsObjectDto> dtoList,
			List<SiteRecoveryFailoverActionDetailsObject> existingList,
			List<SiteRecoveryFailoverActionDetailsContainer> sourceContainerList) {

		// Keyed by source vid; if two containers share a source vid, the later one in the list
		// wins the key.
		Map<String, SiteRecoveryFailoverActionDetailsContainer> sourceContainerMap =
				new HashMap<>(sourceContainerList.size());
		for (SiteRecoveryFailoverActionDetailsContainer sourceContainer : sourceContainerList) {
			sourceContainerMap.put(sourceContainer.getSourceVid(), sourceContainer);
		}

		// Null only on the create path; the fresh list becomes the returned result.
		if (existingList == null) {
			existingList = new ArrayList<>();
		}
		Map<Long, SiteRecoveryFailoverActionDetailsObject> existingMap = new HashMap<>(existingList.size());
		for (SiteRecoveryFailoverActionDetailsObject existing : existingList) {
			existingMap.put(existing.getId(), existing);
		}

		List<Long> updatedList = new ArrayList<>();

		for (SiteRecoveryFailoverActionDetailsObjectDto dto : dtoList) {
			// A skipped DTO leaves its existing row out of updatedList, so the removeIf below
			// deletes it.
			if (dto.isPlannedForRemoval()) {
				continue;
			}

			SiteRecoveryFailoverActionDetailsObject object;
			// A DTO id with no matching existing row is treated as a new object, and that id is
			// not copied onto it.
			if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
				object = existingMap.get(dto.getId());
				updatedList.add(dto.getId());
			} else {
				object = new SiteRecoveryFailoverActionDetailsObject();
				existingList.add(object);
			}

			// The target name is always taken from the inventory item at the source vid; the DTO's
			// targetName is not read here.
			String targetName = ((Identifiable) InventoryUtils.getExisting(gr, dto.getSourceVid())).getName();

			object
					.setPosition(dto.getPosition())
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
					.setReipEnabled(dto.getReipEnabled())
					.setReipCredentialVid(dto.getReipCredentialVid());
		}

		// Rows with a null id are the ones appended in this call and are kept; any persisted row
		// that no DTO matched is removed.
		existingList.removeIf(existing -> existing.getId() != null && !updatedList.contains(existing.getId()));

		return existingList;
	}

	/**
	 * Mappings are matched by source vid, not by id. If two DTOs share a source vid that already
	 * exists, both write to the same mapping, and the second one's values remain.
	 */
	private List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> fromComponentMappingDto(
			ComponentMappingDto[] dtoList,
			List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> existingList) {

		if (existingList == null) {
			existingList = new ArrayList<>();
		}
		Map<String, SiteRecoveryFailoverActionDetailsObjectComponentMapping> existingMap = new HashMap<>(existingList.size());
		for (SiteRecoveryFailoverActionDetailsObjectComponentMapping existing : existingList) {
			existingMap.put(existing.getSourceVid(), existing);
		}

		List<String> updatedList = new ArrayList<>();

		for (ComponentMappingDto dto : dtoList) {
			SiteRecoveryFailoverActionDetailsObjectComponentMapping cm;
			if (existingMap.containsKey(dto.getSourceVid())) {
				cm = existingMap.get(dto.getSourceVid());
				updatedList.add(dto.getSourceVid());
			} else {
				cm = new SiteRecoveryFailoverActionDetailsObjectComponentMapping();
				existingList.add(cm);
			}

			// Unlike the object target name, this uses InventoryUtils.get rather than getExisting.
			cm.setSourceComponent((Identifiable)InventoryUtils.get(gr,dto.getSourceVid()));
			
			cm.setSourceVid(dto.getSourceVid())
					.setTargetVid(dto.getTargetVid())
					.setTarget(dto.getTarget())
					.setType(DtoHelperService.convertTo(ComponentMapping.MAPPING_TYPE.class, dto.getType()))
					.setAvailabilityZoneVid(dto.getAvailabilityZoneVid())
					.setSecurityGroupVids(dto.getSecurityGroupVids())
					.setPrimaryIp(dto.getPrimaryIp());
		}

		// The removal key is the source vid, but only persisted mappings (non-null id) can be
		// dropped; the ones appended in this call always stay.
		existingList.removeIf(source -> source.getId() != null && !updatedList.contains(source.getSourceVid()));

		return existingList;
	}

	/**
	 * Same id-based merge as for objects, except there is no removal flag, so each DTO yields a
	 * kept container.
	 */
	private List<SiteRecoveryFailoverActionDetailsContainer> fromContainerDto(
			List<SiteRecoveryFailoverActionDetailsContainerDto> dtoList,
			List<SiteRecoveryFailoverActionDetailsContainer> existingList) {

		if (existingList == null) {
			existingList = new ArrayList<>();
		}
		Map<Long, SiteRecoveryFailoverActionDetailsContainer> existingMap = new HashMap<>(existingList.size());
		for (SiteRecoveryFailoverActionDetailsContainer existing : existingList) {
			existingMap.put(existing.getId(), existing);
		}

		List<Long> updatedList = new ArrayList<>();

		for (SiteRecoveryFailoverActionDetailsContainerDto dto : dtoList) {
			SiteRecoveryFailoverActionDetailsContainer container;
			if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
				container = existingMap.get(dto.getId());
				updatedList.add(dto.getId());
			} else {
				container = new SiteRecoveryFailoverActionDetailsContainer();
				existingList.add(container);
			}

			container
					.setPosition(dto.getPosition())
					.setSourceVid(dto.getSourceVid())
					.setTargetPath(dto.getTargetPath())
					.setLaunchIntoEc2Classic(dto.getLaunchIntoEc2Classic())
					.setTargetInstanceType(dto.getTargetInstanceType())
					.setTargetLuVid(dto.getTargetLuVid())
					.setTargetVpcVid(dto.getTargetVpcVid())
					.setTargetSubnetVid(dto.getTargetSubnetVid())
					.setTargetAvailabilityZoneVid(dto.getTargetAvailabilityZoneVid())
					.setTargetSecurityGroupVids(dto.getTargetSecurityGroupVids())
					.setTargetKeyPairVid(dto.getTargetKeyPairVid())
					.setTargetInstanceAccessType(dto.getTargetInstanceAccessType());
		}

		existingList.removeIf(source -> source.getId() != null && !updatedList.contains(source.getId()));

		return existingList;
	}

	/**
	 * The id is sent so that a later update can match this row. The parent container is reduced to
	 * its source vid, the key fromObjectDto uses to link it again.
	 */
	private List<SiteRecoveryFailoverActionDetailsObjectDto> toObjectDto(
			List<SiteRecoveryFailoverActionDetailsObject> list) {
		List<SiteRecoveryFailoverActionDetailsObjectDto> dtoList = new ArrayList<>();

		list.forEach(obj -> {
			SiteRecoveryFailoverActionDetailsObjectDto dto = new SiteRecoveryFailoverActionDetailsObjectDto();

			dto
					.setId(obj.getId())
					.setPosition(obj.getPosition())
					.setSavepointVid(obj.getSavepointVid())
					.setSourceVid(obj.getSourceVid())
					.setTargetName(obj.getTargetName())
					.setTargetVid(obj.getTargetVid())
					.setParentContainerSourceVid(obj.getParentContainer() != null ?
							obj.getParentContainer().getSourceVid() : null)
					.setTargetLuVid(obj.getTargetLuVid())
					.setLaunchIntoEc2Classic(obj.getLaunchIntoEc2Classic())
					.setTargetInstanceType(obj.getTargetInstanceType())
					.setTargetInstanceAccessType(obj.getTargetInstanceAccessType())
					.setTargetVpcVid(obj.getTargetVpcVid())
					.setTargetKeyPairVid(obj.getTargetKeyPairVid())
					.setReipEnabled(obj.getReipEnabled())
					.setReipCredentialVid(obj.getReipCredentialVid())
					.setMappings(toComponentMappingDto(obj.getComponentMappings()));

			dtoList.add(dto);
		});

		return dtoList;
	}

	/**
	 * The array has the same size and order as the list. sourceIdentifier is sent out, but
	 * fromComponentMappingDto never sets it back.
	 */
	private SiteRecoveryFailoverActionDetailsObjectComponentMappingDto[] toComponentMappingDto(
			List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> list) {
		int size = list.size();
		SiteRecoveryFailoverActionDetailsObjectComponentMappingDto componentMappingDtos[] =
				new SiteRecoveryFailoverActionDetailsObjectComponentMappingDto[size];

		for (int i = 0; i < size; i++) {
			SiteRecoveryFailoverActionDetailsObjectComponentMapping cm = list.get(i);

			SiteRecoveryFailoverActionDetailsObjectComponentMappingDto cmDto =
					new SiteRecoveryFailoverActionDetailsObjectComponentMappingDto();

			cmDto
					.setType(DtoHelperService.convertTo(ComponentMappingDto.MAPPING_TYPE.class, cm.getType()))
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
	 * Container ids and source vids are sent so that an update can match containers and objects
	 * can refer to them.
	 */
	private List<SiteRecoveryFailoverActionDetailsContainerDto> toContainerDto(
			List<SiteRecoveryFailoverActionDetailsContainer> list) {
		List<SiteRecoveryFailoverActionDetailsContainerDto> dtoList = new ArrayList<>();

		list.forEach(obj -> {
			SiteRecoveryFailoverActionDetailsContainerDto dto = new SiteRecoveryFailoverActionDetailsContainerDto();

			dto
					.setId(obj.getId())
					.setPosition(obj.getPosition())
					.setSourceVid(obj.getSourceVid())
					.setTargetPath(obj.getTargetPath())
					.setLaunchIntoEc2Classic(obj.getLaunchIntoEc2Classic())
					.setTargetInstanceType(obj.getTargetInstanceType())
					.setTargetLuVid(obj.getTargetLuVid())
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
	 * Returns null when the DTO is absent or has no rules, so an update without rules drops the
	 * existing group. Otherwise the existing group is updated in place, or a new one is filled.
	 */
	private PolicyRuleGroup fromPolicyRuleGroupDto(PolicyRuleGroupDto policyRuleGroupDto, PolicyRuleGroup existingPolicyRuleGroup) {
        if (policyRuleGroupDto != null && policyRuleGroupDto.getPolicyRules() != null && policyRuleGroupDto.getPolicyRules().length > 0) {
            if (existingPolicyRuleGroup == null) {
                existingPolicyRuleGroup = new PolicyRuleGroup();
            }
            return DtoHelperService.updatePolicyRuleGroup(existingPolicyRuleGroup, policyRuleGroupDto);
        }
        return null;
    }

    /**
     * Mirrors fromPolicyRuleGroupDto: a group with a null or empty rule list goes out as null.
     */
    private PolicyRuleGroupDto toPolicyRuleGroupDto(PolicyRuleGroup policyRuleGroup) {
        if (policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && policyRuleGroup.getPolicyRules().size() > 0) {
            return DtoHelperService.createPolicyRuleGroupDto(policyRuleGroup);
        }
        return null;
    }
}
