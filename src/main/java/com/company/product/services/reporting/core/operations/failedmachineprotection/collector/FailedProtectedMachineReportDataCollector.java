/*
 * Strategy for turning the per-hypervisor failed-machine map into report source data for one
 * output type.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.Map;

import org.joda.time.DateTimeZone;

public interface FailedProtectedMachineReportDataCollector {

	/**
	 * The report operation calls collectData only on implementations that return true here for the
	 * requested type.
	 */
	boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

	/**
	 * Implementations may change the given map; the CSV collector removes its VCLOUD entry.
	 */
	SourceDataDto collectData(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm) throws ReportingServiceException;
}
