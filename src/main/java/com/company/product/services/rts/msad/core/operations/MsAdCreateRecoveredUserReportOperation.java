/*
 * Builds a PDF report that lists recovered users, returns its file, and then closes the agent
 * session the recovery ran in. run passes the request's session UUID, recovered users and client
 * time zone to createReport. createReport fills a templating context with a header and the user
 * list, names the file from a localized pattern stamped with the client-local time, and asks the
 * reporting service for the output. Whatever happens, the finally block force-closes the session
 * synchronously. A failure during that close only goes to the alerter, so it never hides the
 * report or the original error.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportRequest;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportResponse;
import com.company.product.services.rts.msad.core.dto.RecoveredUserInfoDto;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MsAdCreateRecoveredUserReportOperation extends AbstractCreateReportOperation {

  @Autowired
  @Qualifier("AlerterFlr")
  protected Alerter alerter;

  @Autowired
  private AgentSessionCloseOperation sessionCloseOperation;

  @Autowired
  protected EphemeralDataService ephemeralDataService;
  @Autowired
  protected ReportingService reportingService;
  private final static String TEMPLATE_RECOVERED_PASSWORD = "recovered-password";
  private final static String VAR_RECOVERED = "recovered";

  /**
   * Run the operation.
   * @param request The call request.
   */
  public CreateRecoveredUserReportResponse run(CreateRecoveredUserReportRequest request)
      throws RtsItemRecoveryServiceException {
    File file = createReport(request.getSessionUuid(), request.getRecoveredUsers(),
        request.getClientZone());
    return new CreateRecoveredUserReportResponse(file);
  }

  /**
   * recoveredPassword must be a MsAdUserInfo[] because generateTemplate casts it. Any other type
   * fails with ClassCastException, which the catch below wraps like every other failure, and the
   * session is still closed.
   */
  private File createReport(String sessionUuid, Object recoveredPassword, DateTimeZone clientZone)
      throws RtsItemRecoveryServiceException {
    GeneratedReport report;
    try {
        TemplatingContext context = new TemplatingContext();
        // The time is taken in the client's zone, so the file name shows the client's local time
        // rather than the server's.
        DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
        String reportTimestamp = RenderingUtils.prettyDate(nowTz,
            LocaleUtils.getTimestampFormat3());
        generateTemplate(context, recoveredPassword, clientZone);
        String fileName = Lang.get("service.msad.reporting.recovered.password.file.pattern", reportTimestamp);
        fileName = RenderingUtils.renderFilename(fileName, "_");
        CreateReportRequest request = new CreateReportRequest()
            .setFileName(fileName)
            .setOutputType(ReportingConstants.OUTPUT_TYPE.PDF)
            .setContext(context)
            .setTemplate(TEMPLATE_RECOVERED_PASSWORD);
      CreateReportResponse response = reportingService.createReport(request);
      report = response.getReport();
      // Only the PDF is returned; the intermediate HTML output is discarded
      FileUtils.deleteQuietly(report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML));
      return report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.PDF);
    } catch (Throwable t) {
      // Throwable, including Errors, is wrapped so that callers see only
      // RtsItemRecoveryServiceException; the finally block runs before it propagates.
      throw new RtsItemRecoveryServiceException(t);
    } finally {
      // Runs on success and on failure, after the return value has been computed. Errors from
      // closeSession are only logged through the alerter, so they never replace the returned file
      // or the exception being thrown.
      try {
        closeSession(sessionUuid);
      } catch (Throwable t) {
        alerter.error(t);
      }
    }
  }

  private void generateTemplate(TemplatingContext context, Object recoveredPassword, DateTimeZone clientZone)
      throws MalformedURLException {
    RecoveredUserInfoDto recoveredUserInfoDto = new RecoveredUserInfoDto();
    recoveredUserInfoDto.setHeaderInfo(createHeaderInfo(clientZone));
    // Arrays.asList gives a fixed-size list view backed by the cast array; the DTO receives that
    // view.
    recoveredUserInfoDto.setUserList(Arrays.asList((MsAdUserInfo[]) recoveredPassword));
    context.putVariable(VAR_RECOVERED, recoveredUserInfoDto);
  }

  private HeaderInfoDto createHeaderInfo(DateTimeZone clientZone) throws MalformedURLException {
    int icon = 3;
    // Read separately from the file-name timestamp in createReport, so the two values can differ
    // by the time spent between the calls.
    DateTime nowTz = new DateTime().withZone(clientZone);
    HeaderInfoDto headerInfoDto = new HeaderInfoDto()
        .setIconPos(icon)
        .setTimestamp(RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3()))
        .setLogo(brandingResolver.getLogoPath())
        .setLine1(Lang.get("service.msad.reporting.recovered.user.name"))
        .setLine2("");
    return headerInfoDto;
  }

  private void closeSession(String sessionUuid) throws RtsItemRecoveryServiceException {
    // Uses the same fixed source key as AbstractMsAdOperation's default lookup, so the session
    // closed is the one whose UUID came in with the report request.
    AgentSessionContext context = ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
    // force is set and async is cleared, so the close completes inside run before the report file
    // is returned to the caller.
    CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest<>()
            .setExplicitContext(context)
            .setAccountInfo(BasicAccountInfo.create())
            .setForce(true)
            .setAsync(false);
    sessionCloseOperation.run(closeRequest);
  }

}
