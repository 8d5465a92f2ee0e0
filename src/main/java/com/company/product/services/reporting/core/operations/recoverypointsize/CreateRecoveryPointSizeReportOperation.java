/*
 * Builds a recovery point size report for one job or group in a requested output type by chaining
 * two sets of strategy beans. At startup, the Spring beans implementing the collector and writer
 * interfaces are gathered into maps keyed by bean name. run logs the request and hands its fields
 * to create. For each collector that supports the output type, create gathers source data, names
 * the file from the current time in the client's zone, and passes both to a matching writer. The
 * writers' target files are merged into one response, and any failure, including an unsupported
 * type, reaches the caller as ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateRecoveryPointSizeReportRequest;
import com.company.product.services.reporting.core.call.CreateRecoveryPointSizeReportResponse;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.recoverypointsize.collector.RecoveryPointSizeReportDataCollector;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CreateRecoveryPointSizeReportOperation {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Filled once by init and then only read by each create call; the bean-name keys are never
     * used, only the values.
     */
    private Map<String, RecoveryPointSizeReportDataCollector> collectorStrategyBeans;

    private Map<String, ReportWriter> writerStrategyBeans;

    /**
     * Must complete before run is called, since create and generateReport iterate both maps. The
     * two false arguments leave out non-singleton beans and avoid initialising lazy beans or
     * FactoryBean products just to find candidates.
     */
    @PostConstruct
    public void init() throws Exception {
        collectorStrategyBeans = applicationContext.getBeansOfType(RecoveryPointSizeReportDataCollector.class, false, false);
        writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
    }

    public CreateRecoveryPointSizeReportResponse run(CreateRecoveryPointSizeReportRequest request) throws ReportingServiceException {
        alerter.l7info("service.reporting.job.rp.size.report.request", new Object[]{request});
        return create(request.getId(), request.getType(), request.getClientZone(), request.getOutputType(), request.getStartDate(), request.getFinishDate());
    }

    /**
     * Start and finish dates may be null and are passed through untouched; each collector decides
     * how to print a missing bound.
     */
    private CreateRecoveryPointSizeReportResponse create(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType,
                                                         @N DateTime startDate, @N DateTime finishDate) throws ReportingServiceException {
        try {
            Map<ReportingConstants.OUTPUT_TYPE, File> result = new HashMap<>();
            // Every supporting collector runs, not just the first; of the shown collectors, one
            // matches CSV and the other matches PDF or HTML, so one pass yields the data.
            for (RecoveryPointSizeReportDataCollector strategy : collectorStrategyBeans.values()) {
                if (strategy.supports(outputType)) {
                    SourceDataDto data = strategy.collectData(id, type, clientZone, startDate, finishDate);
                    DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
                    // The localized pattern is filled with a timestamp in the client zone, then
                    // renderFilename is applied with "_" as its second argument.
                    String fileName = Lang.get("service.reporting.recovery.point.size.pattern",
                            RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat7()));
                    fileName = RenderingUtils.renderFilename(fileName, "_");
                    // generateReport returns null when no writer supports the type, and the
                    // getTargetFiles call below then throws, which the catch turns into
                    // ReportingServiceException; a writer must exist for every type a collector
                    // supports.
                    GeneratedReport report = generateReport(outputType, fileName, data);
                    // Files are keyed by output type, so a later report with the same key replaces
                    // an earlier one.
                    result.putAll(report.getTargetFiles());
                }
            }
            // Empty when no collector supports the type or the writers return no files; either way
            // the caller gets FeatureNotSupportedException, wrapped by the catch below.
            if (result.isEmpty()) {
                throw new FeatureNotSupportedException("unsupported type: " + outputType.name());
            }
            return new CreateRecoveryPointSizeReportResponse(new GeneratedReport(result));
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Checks every writer and keeps the report of the last one that supports the type. If two
     * writers match, iteration order over the bean map decides which result is returned, while the
     * other writer's write call still runs.
     */
    private GeneratedReport generateReport(ReportingConstants.OUTPUT_TYPE outputType, String fileName, SourceDataDto data) throws ReportingServiceException {
        GeneratedReport report = null;
        for (ReportWriter writer : writerStrategyBeans.values()) {
            if (writer.supports(outputType)) {
                report = writer.write(fileName, outputType, data);
            }
        }
        return report;
    }

}
