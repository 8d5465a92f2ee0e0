/*
 * Strategy contract for turning the DAO's recovery point size data into source data for a family
 * of output types; the report operation calls collectData only on implementations whose supports
 * returns true.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.collector;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public interface RecoveryPointSizeReportDataCollector {

    boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

    /**
     * Either date may be null; the shown implementations print a not-available text for it.
     */
    SourceDataDto collectData(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate)
            throws ReportingServiceException;

}
