/*
 * Immutable nested result: jobs hold VMs, VMs hold runs, and each run names its source and target
 * transporter. Every class has final fields, getters and an all-arguments constructor in field
 * order, so a caller builds it bottom-up, runs first, then VMs, then jobs. The lists are stored as
 * passed, so a caller that keeps a reference can still change them.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.joda.time.DateTime;

/**
 * The VMs processed in a period, by job, each with its runs.
 */
@Getter
@AllArgsConstructor
public class GetProcessedVmsResponse {
    private final List<JobInfo> jobs;

    @Getter
    @AllArgsConstructor
    public static class JobInfo {
        private final String vid;
        private final String name;
        private final ApiConstants.JOB_TYPE type;
        private final List<VmInfo> vmInfoList;
    }

    @Getter
    @AllArgsConstructor
    public static class VmInfo {
        private final String vid;
        private final String name;
        private final List<RunInfo> runInfoList;
    }

    @Getter
    @AllArgsConstructor
    public static class RunInfo {
        /**
         * Constructor arguments follow this field order, so adding or moving a field changes every
         * RunInfo construction.
         */
        private final String stepVid;
        private final ApiConstants.JOB_EXECUTION_STEP_STATE state;
        private final ApiConstants.JOB_EXECUTION_STATE jobExecutionState;
        private final DateTime started;
        private final DateTime finished;
        /**
         * Compressed and uncompressed amounts are kept for the whole run and for its last retry;
         * all four are boxed and may be null.
         */
        private final Long dataTransferred;
        private final Long dataTransferredUncompressed;
        private final Long dataTransferredLastRetry;
        private final Long dataTransferredUncompressedLastRetry;
        private final Collection<ApiConstants.TRANSPORTER_MODE> transporterModes;
        private final Long scheduleId;
        private final String scheduleName;
        /**
         * Primitive, so it is always passed as true or false, never null.
         */
        private final boolean fullBackup;
        private final TransporterHostInfo sourceTransporter;
        private final TransporterHostInfo targetTransporter;
        private final String retention;
    }

    @Getter
    @AllArgsConstructor
    public static class TransporterHostInfo {
        private final String vid;
        private final String name;
    }
}
