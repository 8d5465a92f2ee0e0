/*
 * Renders a single PDF that lists a user's two-factor backup codes, or a pairing-key sheet when
 * the request carries a secret key. It fills a TemplatingContext with the codes, secret key, QR
 * image, timestamp and header info, picks the template and a localized file name by whether the
 * secret key is null, then writes the file through PdfHtmlReportWriter. Unlike
 * CreateReportOperation, failures are not wrapped here and propagate as thrown.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.net.MalformedURLException;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateUserAuthenticationBackupCodeReportOperation extends AbstractCreateReportOperation {

    @Autowired
    private PdfHtmlReportWriter writer;

    private static final String TEMPLATE_BACKUP_CODES = "backup-codes";
    private static final String TEMPLATE_PAIRING_KEY = "pairing-key";

    public CreateUserAuthenticationBackupCodeReportResponse run(CreateUserAuthenticationBackupCodeReportRequest request)
            throws ReportingServiceException, MalformedURLException {

        // The logo path comes from the inherited brandingResolver; icon position 20 is passed to
        // the header template unchanged.
        HeaderInfoDto headerInfo = new HeaderInfoDto().setIconPos(20).setLogo(brandingResolver.getLogoPath());

        TemplatingContext context = new TemplatingContext();
        User user = null;
        // The stored user is looked up only when the request names one, so a request without a
        // user id shows only the codes it carries.
        if (request.getUserId() != null) {
            user = gr.get(User.class, request.getUserId());
        }

        // The request's codes must not be null, since StringBuilder rejects a null string.
        StringBuilder tempBackupCodes = new StringBuilder(request.getBackupCodes());
        if (user != null && user.getTwoFaInfo().getBackupCodes() != null) {
            // Stored codes are appended after the request's codes, e.g. request "a,b" and stored
            // "c" yield the array ["a","b","c"] after the split below.
            tempBackupCodes.append("," + user.getTwoFaInfo().getBackupCodes());
        }
        context.putVariable("backupCodes", tempBackupCodes.toString().split(","));
        context.putVariable("secretKey", request.getSecretKey());

        // The QR code is expected as base64 PNG data; the prefix turns it into a data URI the
        // template can embed without a separate file.
        String img = "data:image/png;base64," + request.getQrCode();
        context.putVariable("qrCode", img);
        context.putVariable("reportName", "backupCodes");

        ReportPdfHtmlSourceDataDto data;
        String fileName;
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // A null secret key selects the backup-code template and file name; any non-null key
        // selects the pairing-key pair.
        if (request.getSecretKey() == null) {
            data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_BACKUP_CODES);
            fileName = Lang.get("service.reporting.backupCodes.file.pattern", RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat3()));
        } else {
            data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_PAIRING_KEY);
            fileName = Lang.get("service.reporting.pairing.key.file.pattern", RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat3()));
        }

        // The same instant "now" feeds both the file name and the printed time, so the two always
        // match.
        context.putVariable("time", RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat3()));
        context.putVariable("headerInfo", headerInfo);

        // The localized name is passed through renderFilename with "_" before it is used as the
        // output file name.
        fileName = RenderingUtils.renderFilename(fileName, "_");
        // The output is always PDF regardless of the request.
        GeneratedReport report = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.PDF, data);
        return new CreateUserAuthenticationBackupCodeReportResponse(report);
    }
}
