/*
 * Contract for writers that turn report source data into files for given output types, with a
 * shorthand write into the default "report-data" folder and a delete for files written earlier.
 */
package com.company.product.services.reporting.core.writer;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

public interface ReportWriter {

  boolean supports(ReportingConstants.OUTPUT_TYPE outputType);

  /**
   * Same as the four-argument write, with targetPath fixed to "report-data".
   */
  default GeneratedReport write(String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data)
      throws ReportingServiceException {
    return write("report-data", fileName, outputType, data);
  }

  GeneratedReport write(String targetPath, String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data)
      throws ReportingServiceException;

  void delete(String targetPath, String fileName);

}
