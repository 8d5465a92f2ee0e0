/*
 * Builds facade DTOs from job and savepoint entities. create(Job) is the entry point for a whole
 * job: it copies plain properties through copyProperties and convert, then fills the nested arrays
 * (objects, containers, schedules, site recovery actions) by calling the other create overloads
 * and DtoHelperService. Each site recovery action is also handed to the JobManagementIntegration
 * for its hypervisor type. getEffectiveSchedules walks jobs recursively through schedule triggers
 * and shares one visited set across the recursion, so each job is read once. Savepoints are
 * converted here directly, and their metadata by the SavepointFacadeIntegration of its hypervisor
 * type.
 */
package com.company.product.services.job.management;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.TransporterMappingDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointMetadata;
import com.company.product.utils.RenderingUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns jobs and savepoints into the DTOs of the job facade. Plain properties go across by name:
 * enum constants by their names, the transporters of the options by vid.
 */
@Service
public class JobDtoConversionService {

    @Autowired
    private GenericResolver gr;
    /**
     * Integrations are looked up on every call by interface and then indexed with the entity's
     * getHvType(), as create(Job) and create(SavepointMetadata) do.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    // ------------------------------------------------------------------------
    // Jobs
    // ------------------------------------------------------------------------

    @Transactional(readOnly = true)
    public JobDto create(Job job) {
        // Every later read of objects, containers, schedules and actions goes through localJob,
        // the result of gr.reattach, inside the read-only transaction.
        Job localJob = gr.reattach(job);
        // id is excluded from the reflective copy and set directly on the next line, so the DTO id
        // always comes from localJob.getId().
        JobDto dto = copyProperties(localJob, new JobDto(), "id");
        // Priority is read from the options and is null when the job has no options, the same case
        // in which create(JobOptions) returns null.
        dto.setId(localJob.getId())
                .setOptions(create(localJob.getJobOptions()))
                .setJobPriority(localJob.getJobOptions() == null ? null : localJob.getJobOptions().getJobPriority());

        // Each collection below becomes an array, and a null collection gives an empty array,
        // never null, so DTO consumers can iterate without a check.
        List<JobObjectDto> objects = new ArrayList<>();
        if (localJob.getObjects() != null) {
            for (JobObject jo : localJob.getObjects()) {
                objects.add(create(jo));
            }
        }
        dto.setObjects(objects.toArray(new JobObjectDto[0]));

        List<JobContainerDto> containers = new ArrayList<>();
        if (localJob.getContainers() != null) {
            for (JobContainer container : localJob.getContainers()) {
                containers.add(copyProperties(container, new JobContainerDto()));
            }
        }
        dto.setContainers(containers.toArray(new JobContainerDto[0]));

        List<ScheduleDto> schedules = new ArrayList<>();
        if (localJob.getJobSchedules() != null) {
            for (JobScheduleProperties schedule : localJob.getJobSchedules()) {
                // true is passed here, while getEffectiveSchedules passes false to the same
                // helper.
                schedules.add(DtoHelperService.createFromJobSchedule(schedule, true));
            }
        }
        dto.setSchedules(schedules.toArray(new ScheduleDto[0]));

        List<SiteRecoveryActionDto> actions = new ArrayList<>();
        if (localJob.getActions() != null) {
            for (SiteRecoveryAction action : localJob.getActions()) {
                // Order matters: plain properties and options are filled first, then the
                // integration for the action's hypervisor type adds its details to the same
                // actionDto.
                SiteRecoveryActionDto actionDto = copyProperties(action, new SiteRecoveryActionDto());
                actionDto.setOptions(create(action.getOptions()));
                integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(action.getHvType())
                        .createSiteRecoveryActionDetailsDto(action, actionDto);
                actions.add(actionDto);
            }
        }
        dto.setActions(actions.toArray(new SiteRecoveryActionDto[0]));

        // The policy rule group is left unset, not emptied, when the job has none.
        if (localJob.getPolicyRuleGroup() != null) {
            dto.setPolicyRuleGroup(DtoHelperService.createPolicyRuleGroupDto(localJob.getPolicyRuleGroup()));
        }
        return dto;
    }

    /**
     * Null options give null.
     */
    public JobOptionsDto create(JobOptions options) {
        // Jobs and actions may have no options; the null result is stored as it is in JobDto and
        // SiteRecoveryActionDto.
        if (options == null) {
            return null;
        }
        JobOptionsDto dto = copyProperties(options, new JobOptionsDto());
        // Transporter hosts are not copied as objects: each becomes its vid through toVid, null
        // when the host is unset. The retention fields are regrouped into a nested
        // RetentionPolicyDto, with the mode enum passed through DtoHelperService.convertTo.
        dto.setSourceTransporterVid(toVid(options.getSourceTransporterHost()))
                .setTargetTransporterVid(toVid(options.getTargetTransporterHost()))
                .setProxyTransporterVid(toVid(options.getProxyTransporterHost()))
                .setSourceReplacementTransporterVid(toVid(options.getSourceReplacementTransporterHost()))
                .setTargetReplacementTransporterVid(toVid(options.getTargetReplacementTransporterHost()))
                .setRetentionPolicy(new RetentionPolicyDto()
                        .setRetentionMode(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, options.getSavepointRetentionMode()))
                        .setMaxCount(options.getMaxSavepointCount())
                        .setKeepDayCount(options.getKeepDayCount())
                        .setKeepWeekCount(options.getKeepWeekCount())
                        .setKeepMonthCount(options.getKeepMonthCount())
                        .setKeepYearCount(options.getKeepYearCount())
                        .setKeepImmutableCount(options.getKeepImmutableCount()));
        List<TransporterMappingDto> mappings = new ArrayList<>();
        if (options.getTransporterMapping() != null) {
            for (TransporterMapping mapping : options.getTransporterMapping()) {
                // Each mapping has its properties copied, then both hosts are set as vids. The
                // chained setters return the mapping DTO itself, and that DTO is what gets added.
                mappings.add(copyProperties(mapping, new TransporterMappingDto())
                        .setTransporterVid(toVid(mapping.getTransporterHost()))
                        .setReplacementTransporterVid(toVid(mapping.getReplacementTransporterHost())));
            }
        }
        dto.setTransporterMapping(mappings.toArray(new TransporterMappingDto[0]));
        return dto;
    }

    public JobObjectDto create(JobObject jo) {
        JobObjectDto dto = copyProperties(jo, new JobObjectDto());
        // Only the parent container's source vid is kept; a job object without a parent container
        // gets null.
        dto.setParentContainerSourceVid(jo.getParentContainer() == null ? null : jo.getParentContainer().getSourceVid());
        List<ComponentMappingDto> mappings = new ArrayList<>();
        if (jo.getComponentMappings() != null) {
            for (ComponentMapping cm : jo.getComponentMappings()) {
                mappings.add(copyProperties(cm, new ComponentMappingDto()));
            }
        }
        dto.setMappings(mappings.toArray(new ComponentMappingDto[0]));
        return dto;
    }

    /**
     * The enabled schedules of the given jobs, other than the excluded one. A schedule triggered
     * by another job contributes the schedules of that job instead, each job counted once.
     */
    @Transactional(readOnly = true)
    public List<ScheduleDto> getEffectiveSchedules(Long excludeJobId, Long[] idList) {
        // visited is shared by the whole recursion. Seeding it with excludeJobId keeps that job
        // out both as a listed id and as a trigger target.
        List<ScheduleDto> result = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        if (excludeJobId != null) {
            visited.add(excludeJobId);
        }
        // Example: ids [1, 2], where job 1 has one schedule triggered by job 2. Job 2's enabled
        // schedules are collected while handling job 1, and job 2 is then skipped in the outer
        // list because it is already visited.
        collectEffectiveSchedules(Arrays.asList(idList), visited, result);
        return result;
    }

    private void collectEffectiveSchedules(List<Long> jobIds, Set<Long> visited, List<ScheduleDto> result) {
        for (Long jobId : jobIds) {
            // Set.add returns false for an id already seen. This skips duplicates in the list and
            // ends trigger cycles: with [1], where job 1 is triggered by job 2 and job 2 by job 1,
            // each job is read once and no schedule is added.
            if (jobId == null || !visited.add(jobId)) {
                continue;
            }
            Job job = gr.get(Job.class, jobId);
            // Unknown ids and jobs without schedules contribute nothing.
            if (job == null || job.getJobSchedules() == null) {
                continue;
            }
            for (JobScheduleProperties schedule : job.getJobSchedules()) {
                // A null enabled flag counts as disabled.
                if (!Boolean.TRUE.equals(schedule.getEnabled())) {
                    continue;
                }
                String trigger = schedule.getTriggerItem();
                // A trigger is followed only when its vid's inventory type equals the Job type;
                // any other trigger keeps the schedule itself in the result.
                if (trigger != null && InventoryTypeService.getTypeInfoFromVid(trigger).getType() == InventoryTypeService.getTypeInfo(Job.class).getType()) {
                    // The triggering job's id is taken from the vid and collected like a listed
                    // id, depth first, so its schedules appear in place of this one.
                    collectEffectiveSchedules(Arrays.asList(InventoryTypeService.getIdFromVid(trigger)), visited, result);
                } else {
                    result.add(DtoHelperService.createFromJobSchedule(schedule, false));
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Savepoints
    // ------------------------------------------------------------------------

    public SavepointDto create(Savepoint sp, boolean isAccessible, DateTime now) {
        // Every field is read straight from the savepoint. Taking now as a parameter lets a caller
        // that converts many savepoints render all relative times against one instant.
        return new SavepointDto()
                .setId(sp.getId())
                .setVid(InventoryTypeService.toVid(sp))
                .setUuid(sp.getUuid())
                .setName(sp.getName())
                .setType(DtoHelperService.convertTo(ApiConstants.SAVEPOINT_TYPE.class, sp.getType()))
                .setAdded(String.valueOf(sp.getCreated()))
                .setAddedRelative(RenderingUtils.msRelative(sp.getCreated(), now))
                .setChecked(sp.getChecked() == null ? null : String.valueOf(sp.getChecked()))
                .setCheckState(DtoHelperService.convertTo(ApiConstants.CHECK_STATE.class, sp.getCheckState()))
                .setProtectedPolicy(DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()))
                .setExpired(sp.getExpirationDate())
                .setUseJobRetention(sp.getUseJobRetention())
                .setDescription(sp.getDescription())
                .setConsumed(sp.getConsumed())
                .setOriginalId(sp.getOriginalId())
                .setScheduleName(sp.getScheduleName())
                .setStatistics(sp.getStatistics())
                .setIsAccessible(isAccessible);
    }

    /**
     * Restore points that are not backup savepoints, such as database backups, carry only what
     * identifies them.
     */
    public SavepointDto create(Identifiable sp, boolean isAccessible, DateTime now) {
        // Overloads are chosen by the argument's declared type at compile time, so only a caller
        // whose reference is typed Identifiable reaches this short form. now is not used here.
        return new SavepointDto()
                .setId(sp.getId())
                .setVid(InventoryTypeService.toVid(sp))
                .setName(sp.getName())
                .setIsAccessible(isAccessible);
    }

    public SavepointMetadataDto create(SavepointMetadata metadata) {
        // The hypervisor type of the metadata selects the integration that builds the DTO; nothing
        // is converted in this class.
        return integrationLocatorService.getIntegrations(SavepointFacadeIntegration.class).get(metadata.getHvType()).create(metadata);
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private static String toVid(Identifiable item) {
        // Unset transporter hosts map to null vids instead of reaching InventoryTypeService.toVid.
        return item == null ? null : InventoryTypeService.toVid(item);
    }

    /**
     * Copies every property that the target can set and the source can read, leaving out the
     * named ones. Values of the same type go across as they are, enum constants by name between
     * enums and strings; any other pair of types is skipped.
     */
    public static <T> T copyProperties(Object source, T target, String... excluded) {
        // Exclusions are matched against the property name with its first letter lowered, so
        // excluding "id" skips setId.
        Set<String> skip = new HashSet<>(Arrays.asList(excluded));
        // getMethods lists public methods including inherited ones, in no particular order, so the
        // order in which properties are copied is not fixed.
        for (Method setter : target.getClass().getMethods()) {
            // Any public one-argument instance method whose name starts with set counts, whatever
            // it returns, so fluent setters that return the DTO are included.
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1 || Modifier.isStatic(setter.getModifiers())) {
                continue;
            }
            // Example: setJobName gives the property "JobName", which is looked up as getJobName
            // or isJobName and excluded by "jobName".
            String property = setter.getName().substring(3);
            if (skip.contains(Character.toLowerCase(property.charAt(0)) + property.substring(1))) {
                continue;
            }
            // A setter with no matching source getter leaves the target's value as it was.
            Method getter = findGetter(source.getClass(), property);
            if (getter == null) {
                continue;
            }
            try {
                // Only the setter's single parameter type matters. convert gives null both for
                // null values and for type pairs it cannot handle.
                Object converted = convert(getter.invoke(source), setter.getParameterTypes()[0]);
                // Null is never passed to a setter, so a null source value keeps the target's
                // default rather than clearing it.
                if (converted != null) {
                    setter.invoke(target, converted);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A getter or setter that throws, or that cannot be invoked, aborts the whole copy
                // with an unchecked exception naming the property and the target class.
                throw new IllegalStateException("can't copy " + property + " to " + target.getClass().getSimpleName(), e);
            }
        }
        return target;
    }

    private static Method findGetter(Class<?> clazz, String property) {
        // get is tried before is, so when both exist the get form wins.
        for (String prefix : new String[]{"get", "is"}) {
            try {
                Method getter = clazz.getMethod(prefix + property);
                // A void method named like a getter is not accepted.
                if (getter.getReturnType() != void.class && getter.getParameterCount() == 0) {
                    return getter;
                }
            } catch (NoSuchMethodException e) {
                // looked up under the other prefix
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object value, Class<?> type) {
        // Null maps to null, which copyProperties treats as "do not set".
        if (value == null) {
            return null;
        }
        // isInstance is false for every primitive class, so primitive setters always fall through
        // to the next check.
        if (type.isInstance(value)) {
            // A list is copied, so no collection of the session leaves it inside a DTO.
            return value instanceof List ? new ArrayList<>((List<?>) value) : value;
        }
        // Only unboxing of the same type is allowed. An Integer for a long setter, a Long for an
        // int setter, or any other primitive type such as double gives null and is skipped.
        if (type.isPrimitive()) {
            if ((type == boolean.class && value instanceof Boolean) || (type == int.class && value instanceof Integer)
                    || (type == long.class && value instanceof Long)) {
                return value;
            }
            return null;
        }
        // Enum targets accept either an enum constant or a string and leave the matching to
        // DtoHelperService.convertTo.
        if (type.isEnum() && (value instanceof Enum || value instanceof String)) {
            return DtoHelperService.convertTo((Class<Enum>) type, value);
        }
        // In the reverse direction, an enum value for a String setter becomes its constant name.
        if (type == String.class && value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // Every other pair, such as an entity for a String setter, is dropped.
        return null;
    }
}
