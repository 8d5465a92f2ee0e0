/*
 * Accumulates totals for a job group as its jobs are visited. Each increment, account and inc
 * method adds to one field and returns this, so calls chain. Null counts add nothing, and the
 * per-hypervisor maps start empty and grow on first use. A fresh object reads zero for every
 * counter, with null status, id arrays and collections until set.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Summary of a job group, or of all jobs for the root: counters over its jobs, the storages and
 * transporters they use, and a status that the worst enabled job decides.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GroupInfoDto {

    /**
     * Id of the root, which holds every job.
     */
    public static final Long ROOT_GROUP = -1L;

    /**
     * Constants run from gray to red; isFinal singles out GRAY only.
     */
    public enum STATUS {
        GRAY, GREEN, YELLOW, RED;

        /**
         * A disabled job stays gray whatever its last run did.
         */
        public boolean isFinal() {
            return this == GRAY;
        }
    }

    private Long id;
    private String vid;
    private String name;
    private STATUS status;
    private boolean enabled;
    private boolean hasLastRun;
    private int vmCount;
    private int vmTemplateCount;
    private int diskCount;
    private int jobCountEnabled;
    private int jobCountLicensed;
    /**
     * Outer key is the hypervisor, inner key the job type; inner maps come from
     * incrementJobCountForType with every job type present.
     */
    private Map<ApiConstants.HvType, Map<ApiConstants.JOB_TYPE, Integer>> jobCount = new HashMap<>();
    /**
     * This map and the next start empty and grow only through the account methods.
     */
    private Map<ApiConstants.HvType, Integer> hvTypeBackupCount = new HashMap<>();
    private Map<ApiConstants.HvType, Integer> hvTypeBackupHasRootDiskCount = new HashMap<>();
    private long sourcesSize;
    private long sourcesAllocatedSize;
    private int crJobRunningCount;
    private int crVmRunningCount;
    private int lrJobOk;
    private int lrJobFailed;
    private int lrJobStopped;
    /**
     * Both id arrays are set whole; nothing here derives one from the other.
     */
    private Long[] childJobIds;
    private Long[] immediateChildJobIds;
    /**
     * Unlike the maps above, these start null and are set as whole collections.
     */
    private Collection<StorageInfoDto> storages;
    private Collection<TransporterInfoDto> transporters;

    public GroupInfoDto incrementVmCount(Integer count) {
        // A null count adds nothing, so 3, then null, then 2 leaves vmCount at 5.
        vmCount += count == null ? 0 : count;
        return this;
    }

    public GroupInfoDto incrementVmTemplateCount(Integer count) {
        vmTemplateCount += count == null ? 0 : count;
        return this;
    }

    public GroupInfoDto incrementDiskCount(Integer count) {
        diskCount += count == null ? 0 : count;
        return this;
    }

    public GroupInfoDto incrementJobCountEnabled() {
        // Adds exactly one per call, taking no count.
        jobCountEnabled++;
        return this;
    }

    public GroupInfoDto incrementJobCountLicensed() {
        jobCountLicensed++;
        return this;
    }

    /**
     * Counts a job under its hypervisor, whose map holds a count for every job type.
     */
    public GroupInfoDto incrementJobCountForType(ApiConstants.JOB_TYPE jobType, ApiConstants.HvType hvType) {
        // On the first call for a hypervisor, computeIfAbsent builds a map holding 0 for every
        // JOB_TYPE, so types never counted read 0 instead of missing. merge then adds 1, so two
        // calls for the same type and hypervisor leave 2 and every other type at 0.
        jobCount.computeIfAbsent(hvType, k -> new HashMap<>(Arrays.stream(ApiConstants.JOB_TYPE.values())
                .collect(Collectors.toMap(type -> type, type -> 0)))).merge(jobType, 1, Integer::sum);
        return this;
    }

    public GroupInfoDto accountBackupCount(Map<ApiConstants.HvType, Integer> counts) {
        // Both account methods share account, which adds each hypervisor's count into the matching
        // total.
        return account(hvTypeBackupCount, counts);
    }

    public GroupInfoDto accountBackupHasRootDiskCount(Map<ApiConstants.HvType, Integer> counts) {
        return account(hvTypeBackupHasRootDiskCount, counts);
    }

    private GroupInfoDto account(Map<ApiConstants.HvType, Integer> total, Map<ApiConstants.HvType, Integer> counts) {
        // A null map adds nothing; otherwise total {X:2} plus counts {X:3, Y:1} gives {X:5, Y:1}.
        // counts must hold no null values, as Map.merge rejects them.
        if (counts != null) {
            counts.forEach((hvType, count) -> total.merge(hvType, count, Integer::sum));
        }
        return this;
    }

    public GroupInfoDto incSourcesSize(long size) {
        // Plain long addition, so sizes wrap silently on overflow.
        sourcesSize += size;
        return this;
    }

    public GroupInfoDto incSourcesAllocatedSize(long size) {
        sourcesAllocatedSize += size;
        return this;
    }

    public GroupInfoDto incrementCrJobRunningCount() {
        crJobRunningCount++;
        return this;
    }

    public GroupInfoDto incrementCrVmRunningCount(Integer count) {
        // A null count adds nothing, like the other Integer-taking increments.
        crVmRunningCount += count == null ? 0 : count;
        return this;
    }

    public GroupInfoDto incrementLrJobOkCount(int count) {
        // The last-run counters take a primitive int, so null cannot be passed and any value,
        // negative included, is added as is.
        lrJobOk += count;
        return this;
    }

    public GroupInfoDto incrementLrJobFailedCount(int count) {
        lrJobFailed += count;
        return this;
    }

    public GroupInfoDto incrementLrJobStoppedCount(int count) {
        lrJobStopped += count;
        return this;
    }
}
