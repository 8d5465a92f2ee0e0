package com.company.product.services.reporting.core.operations.jobskippeditem;

import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobEventReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The report of the items a job run skipped. While the job runs, the skipped items are written as
 * CSV (a header row, then a row per item) into a file of the "skipped-items" storage folder, whose
 * name the event of the run carries as its custom info (UTF-8). The report renders that file in the
 * requested format.
 */
@Component
public class CreateJobSkippedItemReportOperation extends AbstractCreateReportOperation {

    public static final String SKIPPED_ITEMS_FOLDER = "skipped-items";

    private static final String TEMPLATE_SKIPPED_ITEMS = "job-skipped-items";

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private ApplicationContext applicationContext;

    private Map<String, ReportWriter> writerStrategyBeans;

    @PostConstruct
    public void init() {
        writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
    }

    @Transactional(readOnly = true)
    public CreateReportResponse run(CreateJobEventReportRequest request) throws ReportingServiceException {
        try {
            Job job = InventoryUtils.getExisting(gr, request.getJobVid());
            Event event = gr.get(Event.class, request.getEventId());
            if (event == null || !job.getId().equals(event.getJobId()) || event.getCustomInfo() == null) {
                throw new ReportingServiceException(Lang.get("service.reporting.skipped.items.not.found", job.getName()));
            }
            File source = new File(storageFolderService.getFolder(SKIPPED_ITEMS_FOLDER), new String(event.getCustomInfo(), StandardCharsets.UTF_8));
            if (!source.isFile()) {
                throw new ReportingServiceException(Lang.get("service.reporting.skipped.items.not.found", job.getName()));
            }
            List<String[]> rows = readRows(source);

            String timestamp = RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetimeInTz(request.getClientZone()), LocaleUtils.getTimestampFormat3());
            String fileName = RenderingUtils.renderFilename(Lang.get("service.reporting.skipped.items.file.pattern", job.getName(), timestamp), "_");
            SourceDataDto data;
            if (request.getOutputType() == ReportingConstants.OUTPUT_TYPE.CSV) {
                data = new ReportCsvSourceDataDto(rows).setBom(true);
            } else {
                HeaderInfoDto headerInfo = new HeaderInfoDto()
                        .setTimestamp(RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetimeInTz(request.getClientZone()),
                                LocaleUtils.getTimestampFormat6()))
                        .setLine2(Lang.get("service.reporting.skipped.items.name", job.getName()))
                        .setLogo(brandingResolver.getLogoPath());
                TemplatingContext context = new TemplatingContext();
                context.putVariable("headerInfo", headerInfo);
                context.putVariable(ReportingConstants.VAR_SKIPPED_ITEM,
                        new ProtectionInfoDto(rows.isEmpty() ? new String[0] : rows.get(0), rows.isEmpty() ? rows : rows.subList(1, rows.size())));
                data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_SKIPPED_ITEMS);
            }

            GeneratedReport report = null;
            for (ReportWriter writer : writerStrategyBeans.values()) {
                if (writer.supports(request.getOutputType())) {
                    report = writer.write(fileName, request.getOutputType(), data);
                }
            }
            if (report == null) {
                throw new ReportingServiceException(Lang.get("service.reporting.unsupported.output.type", request.getOutputType()));
            }
            return new CreateReportResponse(report);
        } catch (ReportingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private static List<String[]> readRows(File source) throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(source.toPath(), StandardCharsets.UTF_8)) {
            for (CSVRecord record : CSVFormat.RFC4180.parse(reader)) {
                String[] row = new String[record.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = record.get(i);
                }
                rows.add(row);
            }
        }
        if (!rows.isEmpty() && rows.get(0).length > 0 && rows.get(0)[0].startsWith("\uFEFF")) {
            rows.get(0)[0] = rows.get(0)[0].substring(1);
        }
        return rows;
    }
}
