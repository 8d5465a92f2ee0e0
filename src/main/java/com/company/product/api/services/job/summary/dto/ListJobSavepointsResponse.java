/*
 * Response that nests jobs, their objects and each object's savepoints, with all fields final.
 * JobInfo and SavepointInfo take every field in their constructors. JobObjectInfo takes its
 * identity in the constructor and gets its savepoint list later through its one setter. A caller
 * therefore builds each JobObjectInfo, attaches its savepoints, and then wraps the objects in a
 * JobInfo.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The savepoints of every job, by job and job object.
 */
@Getter
@AllArgsConstructor
public class ListJobSavepointsResponse {
    private final List<JobInfo> jobs;

    @Getter
    @AllArgsConstructor
    public static class JobInfo {
        private final Long id;
        private final String name;
        private final ApiConstants.JOB_TYPE type;
        private final ApiConstants.HvType hvType;
        private final List<JobObjectInfo> jobObjects;
    }

    /**
     * A job object's source: its hardware uuid and its own identifier, as the hypervisor knows
     * them, and the savepoints of its target.
     */
    @Getter
    public static class JobObjectInfo {
        private final String vid;
        private final String name;
        private final String hwUuid;
        private final String uuid;
        @Setter
        private List<SavepointInfo> savepointList;

        public JobObjectInfo(String vid, String name, String hwUuid, String uuid) {
            this.vid = vid;
            this.name = name;
            this.hwUuid = hwUuid;
            this.uuid = uuid;
        }
    }

    @Getter
    @AllArgsConstructor
    public static class SavepointInfo {
        private final String vid;
        private final String uuid;
        private final String name;
        private final String hwVersion;
        private final String hwUuid;
        private final String created;
    }
}
