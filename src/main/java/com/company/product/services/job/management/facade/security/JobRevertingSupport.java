/*
 * Restores, per job editor step, the fields that step edits by copying them from a source job into
 * a target job and returning the target. Every closure changes its arguments in place rather than
 * building a new job, and the source step also changes the source's object array before handing it
 * to the target. The two object steps pair objects by id, the options-based steps read both jobs'
 * options without null checks, and the map at the end lets a caller pick a closure by step key.
 * These closures fit the Revertible shape that JobRevertibleClosure.runAs calls when a step may
 * not be edited.
 */
package com.company.product.services.job.management.facade.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobRevertingSupport {
    /**
     * For each source object whose id matches a target object, the source object takes the
     * target's mappings. The target then takes the source's objects, so unmatched target objects
     * are dropped.
     */
    public static Revertible<JobDto, JobDto> revertSourceStep = (source, target) -> {
        // This array is both iterated here and later handed to the target, so mappings set on its
        // objects end up in the target.
        JobObjectDto[] sourceObjectDtos = source.getObjects();
        List<JobObjectDto> targetObjectDtos = Arrays.asList(target.getObjects());
        for (JobObjectDto objectSource: sourceObjectDtos) {
            // Linear search of the target list for each source object; if the target holds
            // duplicate ids, the first match supplies the mappings.
            JobObjectDto objectTarget = targetObjectDtos.stream().filter(t -> t.getId().equals(objectSource.getId())).findFirst().orElse(null);
            // Source objects with no matching target object keep their own mappings.
            if (objectTarget != null) {
                objectSource.setMappings(objectTarget.getMappings());
            }
        }
        // The target takes the source's objects, in the source's order.
        target.setObjects(sourceObjectDtos);

        // Example: source ids [A, B] and target ids [B, C] give target [A, B], where B carries the
        // target's old B mappings and C is gone.
        return target;

    };

    /**
     * Mirror of the source step: the target keeps its own objects and order, and each one matched
     * by id takes the source object's mappings.
     */
    public static Revertible<JobDto, JobDto> revertDestinationStep = (source, target) -> {
        JobObjectDto[] sourceObjectDtos = source.getObjects();
        // Arrays.asList wraps the target array, so setMappings below edits the very object
        // instances the target already holds.
        List<JobObjectDto> targetObjectDtos = Arrays.asList(target.getObjects());
        for (JobObjectDto objectSource: sourceObjectDtos) {
            JobObjectDto objectTarget = targetObjectDtos.stream().filter(t -> t.getId().equals(objectSource.getId())).findFirst().orElse(null);
            // Target objects with no source match keep their mappings, and source objects missing
            // from the target are not added.
            if (objectTarget != null) {
                objectTarget.setMappings(objectSource.getMappings());
            }
        }
        // Rebuilds an array with the same elements in the same order. Example: source [A, B] and
        // target [B, C] give target [B, C], with B now holding the source's B mappings.
        target.setObjects(targetObjectDtos.toArray(new JobObjectDto[targetObjectDtos.size()]));

        return target;

    };

    /**
     * Restores only the network mapping mode and its vid list, leaving every other option as it
     * is; both jobs must carry non-null options.
     */
    public static Revertible<JobDto, JobDto> revertNetworkStep = (source, target) -> {
        JobOptionsDto sourceOptionsDto = source.getOptions();
        JobOptionsDto targetOptionsDto = target.getOptions();
        targetOptionsDto.setNetworkMappingMode(sourceOptionsDto.getNetworkMappingMode());
        targetOptionsDto.setNetworkMappingVidList(sourceOptionsDto.getNetworkMappingVidList());

        return target;
    };

    /**
     * Same pattern for re-IP: the mode and the rule vid list are copied, nothing else.
     */
    public static Revertible<JobDto, JobDto> revertReIpStep = (source, target) -> {
        JobOptionsDto sourceOptionsDto = source.getOptions();
        JobOptionsDto targetOptionsDto = target.getOptions();
        targetOptionsDto.setReIpMode(sourceOptionsDto.getReIpMode());
        targetOptionsDto.setReIpRuleVidList(sourceOptionsDto.getReIpRuleVidList());
        return target;
    };

    /**
     * Copies the retention policy reference and no other field.
     */
    public static Revertible<JobDto, JobDto> revertRetentionStep = (source, target) -> {
        JobOptionsDto sourceOptionsDto = source.getOptions();
        JobOptionsDto targetOptionsDto = target.getOptions();
        targetOptionsDto.setRetentionPolicy(sourceOptionsDto.getRetentionPolicy());

        return target;
    };

    /**
     * Replaces the whole schedule collection with the source's instead of merging individual
     * entries.
     */
    public static Revertible<JobDto, JobDto> revertScheduleStep = (source, target) -> {
        target.setSchedules(source.getSchedules());

        return target;
    };

    /**
     * Restores the job name and throttling rule ids on the job itself, then most of the options
     * fields from the source options, one setter per field.
     */
    public static Revertible<JobDto, JobDto> revertOptionStep = (source, target) -> {
        JobOptionsDto sourceOptionsDto = source.getOptions();
        JobOptionsDto targetOptionsDto = target.getOptions();

        target.setName(source.getName());
        target.setBandwidthThrottlingRuleIds(source.getBandwidthThrottlingRuleIds());

        // The options id is copied too, so the target options take on the source options'
        // identity.
        targetOptionsDto.setId(sourceOptionsDto.getId());
        targetOptionsDto.setNetworkAccelerationMode(sourceOptionsDto.getNetworkAccelerationMode());
        targetOptionsDto.setEncryptionMode(sourceOptionsDto.getEncryptionMode());
        targetOptionsDto.setThinDiskMode(sourceOptionsDto.getThinDiskMode());
        targetOptionsDto.setEbsVolumeMode(sourceOptionsDto.getEbsVolumeMode());
        targetOptionsDto.setTemporaryVolumeType(sourceOptionsDto.getTemporaryVolumeType());
        targetOptionsDto.setDifferentialTrackingMode(sourceOptionsDto.getDifferentialTrackingMode());
        targetOptionsDto.setDifferentialTrackingFallbackMode(sourceOptionsDto.getDifferentialTrackingFallbackMode());
        targetOptionsDto.setDifferentialTrackingFallbackBehavior(sourceOptionsDto.getDifferentialTrackingFallbackBehavior());
        targetOptionsDto.setPreScriptExecutionMode(sourceOptionsDto.getPreScriptExecutionMode());
        targetOptionsDto.setPostScriptExecutionMode(sourceOptionsDto.getPostScriptExecutionMode());
        targetOptionsDto.setPreScriptExecutionPath(sourceOptionsDto.getPreScriptExecutionPath());
        targetOptionsDto.setPostScriptExecutionPath(sourceOptionsDto.getPostScriptExecutionPath());
        targetOptionsDto.setPreScriptBehavior(sourceOptionsDto.getPreScriptBehavior());
        targetOptionsDto.setPostScriptBehavior(sourceOptionsDto.getPostScriptBehavior());
        targetOptionsDto.setPreScriptErrorMode(sourceOptionsDto.getPreScriptErrorMode());
        targetOptionsDto.setPostScriptErrorMode(sourceOptionsDto.getPostScriptErrorMode());
        targetOptionsDto.setApplicationAwareMode(sourceOptionsDto.getApplicationAwareMode());
        targetOptionsDto.setApplicationAwareAgentMode(sourceOptionsDto.getApplicationAwareAgentMode());
        targetOptionsDto.setTransporterType(sourceOptionsDto.getTransporterType());
        targetOptionsDto.setReplacementTransporterMode(sourceOptionsDto.getReplacementTransporterMode());
        targetOptionsDto.setTransporterMode(sourceOptionsDto.getTransporterMode());
        targetOptionsDto.setSourceTransporterVid(sourceOptionsDto.getSourceTransporterVid());
        targetOptionsDto.setTargetTransporterVid(sourceOptionsDto.getTargetTransporterVid());
        targetOptionsDto.setSourceReplacementTransporterMode(sourceOptionsDto.getSourceReplacementTransporterMode());
        targetOptionsDto.setTargetReplacementTransporterMode(sourceOptionsDto.getTargetReplacementTransporterMode());
        targetOptionsDto.setSourceReplacementTransporterVid(sourceOptionsDto.getSourceReplacementTransporterVid());
        targetOptionsDto.setTargetReplacementTransporterVid(sourceOptionsDto.getTargetReplacementTransporterVid());
        targetOptionsDto.setTransporterMapping(sourceOptionsDto.getTransporterMapping());
        targetOptionsDto.setPowerVmsOn(sourceOptionsDto.getPowerVmsOn());
        targetOptionsDto.setGenerateMac(sourceOptionsDto.getGenerateMac());
        targetOptionsDto.setRecoveryType(sourceOptionsDto.getRecoveryType());
        targetOptionsDto.setPowerSourceVmsOff(sourceOptionsDto.getPowerSourceVmsOff());
        targetOptionsDto.setSendReports(sourceOptionsDto.getSendReports());
        targetOptionsDto.setRecipientList(sourceOptionsDto.getRecipientList());
        targetOptionsDto.setExchangeLogTruncationMode(sourceOptionsDto.getExchangeLogTruncationMode());
        targetOptionsDto.setSqlLogTruncationMode(sourceOptionsDto.getSqlLogTruncationMode());
        targetOptionsDto.setVmVerificationType(sourceOptionsDto.getVmVerificationType());
        targetOptionsDto.setVmVerificationTargetVid(sourceOptionsDto.getVmVerificationTargetVid());
        targetOptionsDto.setVmVerificationStorageVid(sourceOptionsDto.getVmVerificationStorageVid());
        targetOptionsDto.setVmVerificationDelay(sourceOptionsDto.getVmVerificationDelay());
        targetOptionsDto.setVmVerificationLimit(sourceOptionsDto.getVmVerificationLimit());
        targetOptionsDto.setVmVerificationRto(sourceOptionsDto.getVmVerificationRto());
        targetOptionsDto.setVmVerificationDiscard(sourceOptionsDto.getVmVerificationDiscard());
        targetOptionsDto.setFullBackupRunSettingsType(sourceOptionsDto.getFullBackupRunSettingsType());
        targetOptionsDto.setFullBackupDayOfWeek(sourceOptionsDto.getFullBackupDayOfWeek());
        targetOptionsDto.setFullBackupDayOfMonth(sourceOptionsDto.getFullBackupDayOfMonth());
        targetOptionsDto.setFullBackupEveryJobRuns(sourceOptionsDto.getFullBackupEveryJobRuns());
        targetOptionsDto.setFullBackupMode(sourceOptionsDto.getFullBackupMode());
        targetOptionsDto.setRunFullOnPreFullFailed(sourceOptionsDto.getRunFullOnPreFullFailed());
        targetOptionsDto.setRecoveryTimeObjectiveType(sourceOptionsDto.getRecoveryTimeObjectiveType());
        targetOptionsDto.setRecoveryTimeObjective(sourceOptionsDto.getRecoveryTimeObjective());
        targetOptionsDto.setProxyTransporterVid(sourceOptionsDto.getProxyTransporterVid());
        targetOptionsDto.setTargetLocationType(sourceOptionsDto.getTargetLocationType());
        targetOptionsDto.setTapeAppending(sourceOptionsDto.getTapeAppending());

        // Network mapping, re-IP and retention policy fields are not touched here, since their own
        // steps restore them.
        return target;
    };

    /**
     * Maps each editor step key to its revert closure, seven entries in all, filled once by the
     * anonymous subclass's initializer when the class loads; HashMap.get returns null for any step
     * not listed.
     */
    public static final Map<String, Revertible<JobOptionsDto, JobOptionsDto>> jobSteps = new HashMap() {
        {
            put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, revertSourceStep);
            put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, revertDestinationStep);
            put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, revertNetworkStep);
            put(ApiConstants.JOB_EDITOR_STEPS.REIP, revertReIpStep);
            put(ApiConstants.JOB_EDITOR_STEPS.SCHEDULES, revertScheduleStep);
            put(ApiConstants.JOB_EDITOR_STEPS.RETENTION_POLICY, revertRetentionStep);
            put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, revertOptionStep);
        }
    };
}
