/*
 * Gives other services one entry point for building and mailing reports, passing each request to a
 * dedicated operation bean. createReport, createFailedProtectedMachinesReport and
 * createJobEventReport wrap any Throwable in ReportingServiceException, the job run mailing
 * methods wrap Exceptions, and the remaining methods let the operation's own exceptions through.
 * The job run mailing methods log each request through the alerter, and the overload without a
 * format list derives one from the PDF and CSV attachment settings.
 */
package com.company.product.services.reporting.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.call.CollectValidDatesRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.call.CreateJobEventReportRequest;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.call.CreateRecoveryPointSizeReportRequest;
import com.company.product.services.reporting.core.call.CreateRecoveryPointSizeReportResponse;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportResponse;
import com.company.product.services.reporting.core.operations.CollectValidReportDatesOperation;
import com.company.product.services.reporting.core.operations.CreateAndSendGroupRunReportOperation;
import com.company.product.services.reporting.core.operations.CreateAndSendJobRunReport;
import com.company.product.services.reporting.core.operations.CreateReportOperation;
import com.company.product.services.reporting.core.operations.CreateUserAuthenticationBackupCodeReportOperation;
import com.company.product.services.reporting.core.operations.failedmachineprotection.CreateAndSendFailedMachineProtectionReport;
import com.company.product.services.reporting.core.operations.failedmachineprotection.CreateFailedMachineProtectionReportOperation;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.operations.jobskippeditem.CreateJobSkippedItemReportOperation;
import com.company.product.services.reporting.core.operations.protectioncoverage.CreateAndSendProtectionCoverageReport;
import com.company.product.services.reporting.core.operations.protectioncoverage.CreateProtectionCoverageReportOperation;
import com.company.product.services.reporting.core.operations.recoverypointsize.CreateRecoveryPointSizeReportOperation;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ReportingService {

  /**
   * Read only by the createAndSendJobRunReport overload that builds its own output list.
   */
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Autowired
  private CreateJobReportOperation createJobReportOperation;

  @Autowired
  private CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation;

  @Autowired
  private CollectValidReportDatesOperation collectValidReportDatesOperation;

  @Autowired
  private CreateAndSendGroupRunReportOperation createAndSendGroupRunReportOperation;

  @Autowired
  private CreateAndSendJobRunReport createAndSendJobRunReport;

  @Autowired
  private CreateAndSendProtectionCoverageReport createAndSendProtectionCoverageReport;

  @Autowired
  private CreateFailedMachineProtectionReportOperation createFailedMachineProtectionReportOperation;
  
  @Autowired
  private CreateReportOperation createReportOperation;

  @Autowired
  private CreateAndSendFailedMachineProtectionReport createAndSendFailedMachineProtectionReport;

  @Autowired
  private CreateUserAuthenticationBackupCodeReportOperation createUserAuthenticationBackupCodeReportOperation;
  
  @Autowired
  private CreateRecoveryPointSizeReportOperation createRecoveryPointSizeReportOperation;
  
  @Autowired
  private CreateJobSkippedItemReportOperation createJobSkippedItemReportOperation;
  
  /**
   * Used only to log job run report requests.
   */
  @Autowired
  @Qualifier("AlerterMain")
  private Alerter alerter;
  
  /**
   * Catches Throwable, so errors from the operation are also turned into
   * ReportingServiceException.
   */
  public CreateReportResponse createReport (CreateReportRequest request) throws ReportingServiceException {
	  try {
		  return createReportOperation.run(request);
	  } catch (Throwable t) {
		  throw new ReportingServiceException(t);
	  }
  }

  public CreateJobReportResponse createJobRunReport(CreateJobRunReportRequest request) throws ReportingServiceException {
    // The operation's result and exceptions pass through unchanged.
    return createJobReportOperation.run(request);
  }

  public CreateRecoveryPointSizeReportResponse createRecoveryPointSizeReport(CreateRecoveryPointSizeReportRequest request) throws ReportingServiceException {
    // A fresh response is built that carries only the report taken from the operation's response.
    CreateRecoveryPointSizeReportResponse response = createRecoveryPointSizeReportOperation.run(request);
    return new CreateRecoveryPointSizeReportResponse(response.getReport());
  }
  
  public CreateFailedMachineProtectionReportResponse createFailedProtectedMachinesReport(CreateFailedMachineProtectionReportRequest request)
      throws ReportingServiceException {
    try {
      return createFailedMachineProtectionReportOperation.run(request);
    } catch (Throwable e) {
      throw new ReportingServiceException(e);
    }
  }

  public CreateProtectionCoverageReportResponse createProtectionCoverageReport(
      CreateProtectionCoverageReportRequest request)
        throws ReportingServiceException {
    return createProtectionCoverageReportOperation.run(request);
  }

  /**
   * Recipients, time zone and formats are handed on as given; nothing is read from settings here.
   */
  public void createAndSendGroupRunReport(String recipientList, DateTimeZone clientZone,
      List<ReportingConstants.OUTPUT_TYPE> outputTypes)
      throws ReportingServiceException {
    createAndSendGroupRunReportOperation.run(recipientList, clientZone, outputTypes);
  }

  public void createAndSendJobRunReport(Job job, String recipientList, DateTimeZone clientZone)
      throws ReportingServiceException {
    try {
      // The request is logged before any work, so it is recorded even when creation or sending
      // fails.
      alerter.l7info("service.reporting.job.create.send.job.report.request",
          new Object[]{job.getId(), clientZone, recipientList});
      // The list always starts with exactly one of PDF or HTML, with CSV added second when
      // enabled; both options default to false. For example, PDF off and CSV on gives [HTML, CSV],
      // and both on gives [PDF, CSV].
      List<ReportingConstants.OUTPUT_TYPE> outputTypes = new ArrayList<ReportingConstants.OUTPUT_TYPE>();
      boolean attachPdf = settingsService.getBooleanValue("system.email.attach.pdf", false);
      boolean attachCsv = settingsService.getBooleanValue("system.email.attach.csv", false);
      outputTypes.add(attachPdf ? ReportingConstants.OUTPUT_TYPE.PDF : ReportingConstants.OUTPUT_TYPE.HTML);
      //If CSV option is checked, append it to list of report types to create.
      if (attachCsv) {
      	outputTypes.add(ReportingConstants.OUTPUT_TYPE.CSV);
      }
      createAndSendJobRunReport.run(job, recipientList, clientZone, outputTypes);
    } catch (Exception e) {
      // Only Exception is caught, so errors thrown during creation or sending are not wrapped.
      throw new ReportingServiceException(e);
    }
  }

  /**
   * Variant for callers that choose the formats themselves; the attachment settings are not
   * consulted.
   */
  public void createAndSendJobRunReport(Job job, String recipientList, DateTimeZone clientZone,
      List<ReportingConstants.OUTPUT_TYPE> outputTypes)
      throws ReportingServiceException {
    try {
      alerter.l7info("service.reporting.job.create.send.job.report.request",
          new Object[]{job.getId(), clientZone, recipientList});
      createAndSendJobRunReport.run(job, recipientList, clientZone, outputTypes);
    } catch (Exception e) {
      throw new ReportingServiceException(e);
    }
  }

  public void createAndSendProtectionCoverageReport(String recipientList, DateTimeZone clientZone,
      List<ReportingConstants.OUTPUT_TYPE> outputTypes)
      throws ReportingServiceException {
    createAndSendProtectionCoverageReport.run(recipientList, clientZone, outputTypes);
  }

  /**
   * startDate and finishDate may be null and are passed to the operation unchanged.
   */
  public void createAndSendFailedMachineProtectionReport(String recipientList, DateTimeZone clientZone,
      List<ReportingConstants.OUTPUT_TYPE> outputTypes, @N DateTime startDate, @N DateTime finishDate)
      throws ReportingServiceException {
    createAndSendFailedMachineProtectionReport.run(recipientList, clientZone, outputTypes, startDate, finishDate);
  }

  public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws ReportingServiceException {
    return collectValidReportDatesOperation.run(request);
  }

  /**
   * MalformedURLException from the operation reaches the caller unwrapped, alongside
   * ReportingServiceException.
   */
  public CreateUserAuthenticationBackupCodeReportResponse createUserAuthenticationBackupCodesRunReport(CreateUserAuthenticationBackupCodeReportRequest request) throws ReportingServiceException, MalformedURLException {
    return createUserAuthenticationBackupCodeReportOperation.run(request);
  }

  /**
   * Job event reports are produced by the skipped item report operation, with any Throwable
   * wrapped.
   */
  public CreateReportResponse createJobEventReport(CreateJobEventReportRequest request)
      throws ReportingServiceException {
    try {
      return createJobSkippedItemReportOperation.run(request);
    } catch (Throwable t) {
      throw new ReportingServiceException(t);
    }
  }
}
