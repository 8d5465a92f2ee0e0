/*
 * Defines the hooks the reporting service calls for storage details, protection coverage,
 * failed-machine collection and icon names. Transport mode, bandwidth limit and VM template checks
 * have defaults.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface ReportingIntegration {

    /**
     * Builds the storage section of a report from a storage summary; failures surface as
     * ReportingServiceException.
     */
    ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) throws ReportingServiceException;

    /**
     * The default returns false for every job type and object.
     */
    default boolean isTransportModeSupported(ApiConstants.JOB_TYPE jobType, JobObjectInfoDto jobObjectInfoDto) throws ReportingServiceException {
        return false;
    }

    default boolean isBandwidthLimitSupported() { return true; }

    List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException;

    /**
     * Receives a caller-supplied map together with the failed machine's vid, job name, error,
     * start time and an HTML-escaping flag.
     */
    void collectFailedProtectedMachine(
            Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map,
            String vid, String jobName, String error,  DateTime started, boolean escapeHtml);

    /**
     * May return null, as DefaultReportingIntegration does.
     */
    String getIconNameFor(String vid);

    /**
     * The default returns false for every object.
     */
    default boolean isSourceVmTemplate(JobObjectInfoDto jobObjectInfoDto) throws ReportingServiceException {
        return false;
    }
}
