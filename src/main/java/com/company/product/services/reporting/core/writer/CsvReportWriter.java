/*
 * Writes tabular report data to a UTF-8 CSV file inside a folder obtained from the storage folder
 * service, and deletes such files on request. write checks that the source data is CSV row data
 * and hands it to generateCsvReport. That method creates the file, writes an optional byte order
 * mark, prints each row as one record and returns the file paired with the CSV output type. Any
 * failure while writing removes the partial file and is rethrown as a ReportingServiceException.
 */
package com.company.product.services.reporting.core.writer;

import static com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE.CSV;
import static com.company.product.utils.CollectionUtils.map;
import static com.company.product.utils.CommonUtils.createUniqueFile;
import static com.company.product.utils.clazz.ClassUtils.getSimpleName;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;
import java.io.PrintWriter;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.DuplicateHeaderMode;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CsvReportWriter implements ReportWriter {

  /**
   * Written as the very first character when the data asks for it; encoded in UTF-8 it lets
   * readers detect that the file is UTF-8.
   */
  private static final char BYTE_ORDER_MARK = '\uFEFF';

  @Autowired
  protected StorageFolderService storageFolderService;

  /**
   * Runs once after injection and registers a storage folder named "skipped-items" with the
   * service; an exception here fails creation of this Spring bean.
   */
  @PostConstruct
  private void init() throws StorageFolderServiceException {
    storageFolderService.register("skipped-items", true, false);
  }

  @Override
  public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
    return Objects.equals(outputType, OUTPUT_TYPE.CSV);
  }

  @Override
  public GeneratedReport write(String targetPath, String fileName, OUTPUT_TYPE outputType, SourceDataDto data)
      throws ReportingServiceException {

    // Only ReportCsvSourceDataDto carries rows, and instanceof is false for null, so any other
    // input is rejected before a file is created.
    if (!(data instanceof ReportCsvSourceDataDto)) {
      throw new FeatureNotSupportedException("unsupported source data type: " + getSimpleName(data));
    }

    return generateCsvReport(targetPath, fileName, (ReportCsvSourceDataDto) data);
  }

  @Override
  public void delete(String targetPath, String fileName) {
    try {
      File targetDir = storageFolderService.getFolder(targetPath);
      File targetCsv = new File(targetDir, fileName);

      // deleteQuietly ignores a missing file, and a failed folder lookup is swallowed below, so
      // delete never reports whether anything was removed.
      FileUtils.deleteQuietly(targetCsv);
    } catch (StorageFolderServiceException sfse) {
      // QUIET
    }
  }

  // --------------------------------------------------------------------------

  private GeneratedReport generateCsvReport(String targetPath, String fileName, ReportCsvSourceDataDto data)
      throws ReportingServiceException {
    // Declared outside the try so the catch can delete whatever was created; it stays null if the
    // folder lookup fails, and deleteQuietly accepts null.
    File targetCsv = null;

    try {
      File targetDir = storageFolderService.getFolder(targetPath);
      targetCsv = createUniqueFile(targetDir, fileName, ".csv");

      // RFC 4180 means comma separators, double-quote quoting and CRLF between records; duplicate
      // header names are allowed as well.
      final var format = CSVFormat.RFC4180.builder().setDuplicateHeaderMode(DuplicateHeaderMode.ALLOW_ALL).build();

      try (final var out = new PrintWriter(targetCsv, UTF_8.name())) {
        // The BOM goes straight to the PrintWriter before the CSVPrinter wraps it, so it comes
        // before the first record.
        if (data.isBom()) {
          out.write(BYTE_ORDER_MARK);
        }

        try (final var printer = new CSVPrinter(out, format)) {
          // Each String array becomes one record with its elements as fields, and the format adds
          // quoting where a field needs it.
          for (String[] records : data.getRows()) {
            printer.printRecord(records);
          }
        }
      }

      return new GeneratedReport(map(CSV, targetCsv));
    } catch (Throwable t) {
      // Throwable is caught, so even errors remove the partially written file before being
      // wrapped.
      FileUtils.deleteQuietly(targetCsv);

      throw new ReportingServiceException(t);
    }
  }

}
