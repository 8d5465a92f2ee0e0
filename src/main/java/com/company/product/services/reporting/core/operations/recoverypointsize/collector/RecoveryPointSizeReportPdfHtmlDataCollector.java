/*
 * Prepares the data for the PDF and HTML renderings of the recovery point size report as a
 * template context instead of rows. It builds header info from the current time in the client
 * zone, the branding logo as a file URL and the localized title. It then fetches the same DAO data
 * as the CSV collector for a group or a single job. The period bounds, total point count and
 * formatted total size go into a map keyed by message keys, and the per backup object list is
 * attached unchanged. The result pairs the context with the template name, and failures become
 * ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointSizeInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.ReportingDao;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecoveryPointSizeReportPdfHtmlDataCollector implements RecoveryPointSizeReportDataCollector {

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    private ReportingDao reportingDao;

    /**
     * Passed with the context to ReportPdfHtmlSourceDataDto as the template for this report.
     */
    private static final String TEMPLATE_RECOVERY_POINT_SIZE = "recovery-point-size";

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        // The output type is not passed to collectData, so PDF and HTML receive identical data.
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF
                || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    @Override
    public SourceDataDto collectData(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate)
            throws ReportingServiceException {
        try {
            return collectInternal(id, type, clientZone, startDate, finishDate);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private ReportPdfHtmlSourceDataDto collectInternal(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate) throws ReportingServiceException {
        try {
            TemplatingContext context = new TemplatingContext();

            // The timestamp marks when the report is generated, not the report period, and is
            // rendered in the client zone.
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            String reportTimestamp = RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat7());

            HeaderInfoDto headerInfo = new HeaderInfoDto()
                    .setIconPos(37)
                    .setTimestamp(reportTimestamp)
                    .setLogo(getLogoPath())
                    .setLine2(Lang.get("service.reporting.recovery.point.size"));

            ReportRecoveryPointSizeInfoDto infoDto = new ReportRecoveryPointSizeInfoDto()
                    .setHeaderInfo(headerInfo);

            RecoveryPointSizeReportDataResponse dataResponse;
            // Same dispatch as the CSV collector: GROUP covers all jobs of the group, JOB a single
            // job, and any other type throws, which the catch below wraps.
            if (ResourceConstants.TYPE.GROUP == type) {
                dataResponse = reportingDao.getInfoReportForJobs(id, startDate, finishDate);
            } else if (ResourceConstants.TYPE.JOB == type) {
                dataResponse = reportingDao.getInfoReportForJob(id, startDate, finishDate);
            } else {
                throw new FeatureNotSupportedException("unsupported type: " + type);
            }

            int countPoints = dataResponse.getTotalPoints();
            Long totalSizeBo = dataResponse.getTotalSize();

            String dateLong3Format = CommonConstants.LONG_DATE_FORMAT.DATELONG3.getValue();

            // Message keys are paired with values. The point count stays an int, while dates and
            // size are preformatted strings, with the not-available text for a missing bound or
            // size.
            Map<Object, Object> mainProps = CollectionUtils.lmap(
                    "service.reporting.recovery.point.size.summary.start", startDate != null ? RenderingUtils.prettyDate(startDate.withZone(clientZone),
                            dateLong3Format) : Lang.get("common.na"),
                    "service.reporting.recovery.point.size.summary.end", finishDate != null ? RenderingUtils.prettyDate(finishDate.withZone(clientZone),
                            dateLong3Format) : Lang.get("common.na"),
                    "service.reporting.recovery.point.size.total.points", countPoints,
                    "service.reporting.recovery.point.size.total.size", totalSizeBo != null ? RenderingUtils.prettyBytes(totalSizeBo) : Lang.get("common.na")
            );

            infoDto
                    .setMainProps(mainProps)
                    .setBackupObjects(dataResponse.getBackupObjectInfoDtoList());

            // Header info, the summary map and the backup objects all reach the template through
            // this single variable.
            context.putVariable("savepointSizeReport", infoDto);

            return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_RECOVERY_POINT_SIZE);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Turns the configured logo path into a file URL string; File.toURI first makes a relative
     * path absolute against the process working directory. A MalformedURLException here is wrapped
     * by collectInternal.
     */
    protected String getLogoPath() throws MalformedURLException {
        String logoPath = brandingResolver.getSettings().getLogoPath();
        return new File(logoPath).toURI().toURL().toExternalForm();
    }

}
