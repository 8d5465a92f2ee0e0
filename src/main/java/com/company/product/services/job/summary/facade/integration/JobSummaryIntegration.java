/*
 * Defines the contract an integration fulfils so the job summary facade can gather per-job summary
 * data: target storages, backup counts, used transporters, savepoint object info, marked component
 * info, source object counts and allocated-size support. Most methods write their results into
 * DTOs or a SummaryContext passed in, not into return values. The default methods let an
 * integration override only what it supports. Without an override, custom storages are null,
 * custom backups count zero, target transporters may merge, and replication job speed is
 * unsupported.
 */
package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;

import java.util.List;

public interface JobSummaryIntegration {
    /**
     * Returns nothing, so any result must be written into the passed jobInfoDto or context.
     */
    public void collect(Job job, JobInfoDto jobInfoDto, SummaryContext context) throws JobSummaryServiceException;

    public Object getSummaryInfo(@N String vid, String serviceName, @N String mode) throws JobSummaryServiceException;

    /**
     * The default gives null, not an empty list, so callers must check for null before iterating.
     */
    public default List<StorageInfoDto> collectCustomStorages(List<Job> jobList) throws JobSummaryServiceException {
        return null;
    };

    public default Integer countCustomBackups(List<Job> jobList) throws JobSummaryServiceException {
        return 0;
    };

    public void collectUsedTransporters(Job job, SummaryContext ctx, @N JobExecution jobExecution) throws JobSummaryServiceException;

    public ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable item);

    public GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String type, String name, String jobExecutionSummaryVid);

    public String getSourceType(SourceObject sourceObject);

    public SourceObjectCountDto getSourceObjectCount(Job job) throws JobSummaryServiceException;

    public boolean hasAllocatedSize(Job job);

    /**
     * Defaults to true, so merging is allowed unless an integration overrides this to refuse it.
     */
    public default boolean canMergeTargetTransporters(Job job1, Job job2) throws JobSummaryServiceException {
        return true;
    };

    public default boolean supportsJobSpeedForReplicationJob() {
        return false;
    };
}
