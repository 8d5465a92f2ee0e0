/*
 * Collects shared names for the reporting code: output formats, file suffixes, a font path,
 * placeholder text and the keys under which report data is handed to e-mail templates.
 */
package com.company.product.services.reporting.core;

public class ReportingConstants {

  /**
   * Formats a report can be produced in; ReportingService builds lists of these to choose which
   * attachments to create.
   */
  public enum OUTPUT_TYPE{
    PDF,
    HTML,
    CSV,
    ZIP
  }
  
  public static final String TEMPLATE_SUFFIX = ".html";
  public static final String FINAL_REPORT_SUFFIX = ".pdf";
  public static final String CSV_REPORT_SUFFIX = ".csv";

  /**
   * Relative path to a TrueType font file.
   */
  public static final String EMBEDDED_FONT1 = "fonts/DroidSansFallbackFull-H-01.ttf";

  public static final String LINE_BREAK = "\n";
  /**
   * Placeholder text shown for a missing value.
   */
  public static final String NO_DATA = "-";

  // variables in the email template for the email body
  public static final String VAR_JOB = "job";
  public static final String VAR_GROUP = "group";
  public static final String VAR_BACKUP_CODES = "backupCodes";
  public static final String VAR_QR_CODE = "qrCode";
  public static final String VAR_SECRET_KEY = "secretKey";
  public static final String VAR_HISTORY = "historyReport";
  public static final String VAR_PROTECTION_COVERAGE = "protectionCoverage";
  public static final String VAR_FAILED_MACHINE_PROTECTION = "failedMachineProtection";
  public static final String VAR_TAPE_CARTRIDGES = "tapeCartridges";
  public static final String VAR_SAVEPOINT_SIZE = "savepointSizeReport";
  public static final String VAR_FAILED_SUB_MACHINE_PROTECTION = "failedSubMachineProtection";
  public static final String VAR_SKIPPED_ITEM = "skippedItem";
  public static final String VAR_MONITORING_REPORT = "monitoringReport";
  
  /**
   * Time units in which a span for the failed machine protection report is expressed.
   */
  public static enum FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE {
    HOURS,
    DAYS,
    WEEKS;
  }

}
