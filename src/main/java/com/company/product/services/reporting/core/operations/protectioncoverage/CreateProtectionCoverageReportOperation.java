/*
 * Builds the protection coverage report for one output type. run collects coverage data from every
 * reporting integration, keeping only the enabled responses, heaviest first. It then sums
 * protected and total item counts and turns the data into CSV rows or into a template context for
 * the other formats. Finally it hands the data to the ReportWriter bean that supports the type.
 * The writer beans are looked up once in init, which must run before run can find any writer.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage;

import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ProtectedHypervisorInfoDto;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportProtectionCoverageInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.ReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The protection coverage report: for each hypervisor type, the items that some job protects and
 * the ones none does, with the share of protected items over all of them.
 */
@Component
public class CreateProtectionCoverageReportOperation extends AbstractCreateReportOperation {

    /**
     * Name of the template that renders the PDF and HTML source data built by toPdfHtml.
     */
    private static final String TEMPLATE_PROTECTION_COVERAGE = "protection-coverage";

    /**
     * Passed to the header as its icon position.
     */
    private static final int ICON_FOLDER_IN_OPEN_STATE = 32;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * All ReportWriter beans by bean name, filled by init. run picks among them with supports.
     */
    private Map<String, ReportWriter> writerStrategyBeans;

    @PostConstruct
    public void init() {
        // Only singleton writers are fetched, and without eager initialisation, so a writer bean
        // that is not a singleton is never found.
        writerStrategyBeans = applicationContext.getBeansOfType(ReportWriter.class, false, false);
    }

    /**
     * Runs read-only in a transaction. Any failure that is not already a ReportingServiceException
     * comes out wrapped in one.
     */
    @Transactional(readOnly = true)
    public CreateProtectionCoverageReportResponse run(CreateProtectionCoverageReportRequest request) throws ReportingServiceException {
        try {
            alerter.l7info("service.reporting.protection.coverage.report.request", request);
            List<CollectProtectionCoverageInfoResponse> responses = collectData(request.getOutputType());
            // Parent items are left out of both totals. For example, responses with 3 protected
            // and 1 unprotected, and with 2 protected and 4 unprotected, give protectedAmount 5
            // and total 10. A null item list counts as 0.
            int total = 0;
            int protectedAmount = 0;
            for (CollectProtectionCoverageInfoResponse response : responses) {
                protectedAmount += count(response.getProtectedItemsInfo());
                total += count(response.getProtectedItemsInfo()) + count(response.getUnprotectedItemsInfo());
            }

            // The file name carries the current time in the client's zone, in timestamp format 3.
            String reportTimestamp = RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetimeInTz(request.getClientZone()),
                    LocaleUtils.getTimestampFormat3());
            String fileName = RenderingUtils.renderFilename(Lang.get("service.reporting.pc.file.pattern", reportTimestamp), "_");
            // CSV gets flat rows. Every other output type gets the template data with a header and
            // totals.
            SourceDataDto data = request.getOutputType() == ReportingConstants.OUTPUT_TYPE.CSV
                    ? toCsv(responses)
                    : toPdfHtml(request, responses, total, protectedAmount);

            // Every supporting writer writes, and the last one in the map's iteration order gives
            // the returned report.
            GeneratedReport report = null;
            for (ReportWriter writer : writerStrategyBeans.values()) {
                if (writer.supports(request.getOutputType())) {
                    report = writer.write(fileName, request.getOutputType(), data);
                }
            }
            // No writer supports the requested type, so no file exists and the call fails with the
            // type in its message.
            if (report == null) {
                throw new ReportingServiceException(Lang.get("service.reporting.unsupported.output.type", request.getOutputType()));
            }
            return new CreateProtectionCoverageReportResponse(report, total, protectedAmount);
        } catch (ReportingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * The coverage of every hypervisor type that reports one, heaviest first.
     */
    private List<CollectProtectionCoverageInfoResponse> collectData(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        // An integration may return null, which adds nothing. Responses that are not enabled are
        // dropped.
        List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
        for (ReportingIntegration integration : integrationLocatorService.getIntegrations(ReportingIntegration.class).getIntegrations()) {
            List<CollectProtectionCoverageInfoResponse> collected = integration.collectProtectionCoverageInfo(outputType);
            if (collected != null) {
                for (CollectProtectionCoverageInfoResponse response : collected) {
                    if (response.isEnabled()) {
                        responses.add(response);
                    }
                }
            }
        }
        // Sorted by weight in descending order. Weights 1, 5 and 3 come out as 5, 3, 1, which is
        // the order of the sections in every format.
        responses.sort(Comparator.comparingInt(CollectProtectionCoverageInfoResponse::getWeight).reversed());
        return responses;
    }

    /**
     * Fills the template data: a header stamped with the current time in the client's zone, the
     * overall totals, and one section per response. A second section for parent items is added
     * only when the response has parent data.
     */
    private ReportPdfHtmlSourceDataDto toPdfHtml(CreateProtectionCoverageReportRequest request, List<CollectProtectionCoverageInfoResponse> responses,
            int total, int protectedAmount) {
        DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(request.getClientZone());
        HeaderInfoDto headerInfo = new HeaderInfoDto()
                .setIconPos(ICON_FOLDER_IN_OPEN_STATE)
                .setTimestamp(RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat6()))
                .setLine2(Lang.get("service.reporting.pc.name"))
                .setLogo(brandingResolver.getLogoPath());
        ReportProtectionCoverageInfoDto info = new ReportProtectionCoverageInfoDto()
                .setHeaderInfo(headerInfo)
                .setTotalItemAmount(total)
                .setProtectedItemAmount(protectedAmount)
                .setSummaryList(new ArrayList<>())
                .setDetailList(new ArrayList<>());
        for (CollectProtectionCoverageInfoResponse response : responses) {
            addSection(info, response.getTitleSuffix(), response.getProtectedItemsInfo(), response.getUnprotectedItemsInfo());
            // A parent section is added when either parent list is present. The missing side then
            // shows a count of 0 and no rows.
            if (response.getProtectedParentItemsInfo() != null || response.getUnprotectedParentItemsInfo() != null) {
                addSection(info, response.getParentTitleSuffix(), response.getProtectedParentItemsInfo(), response.getUnprotectedParentItemsInfo());
            }
        }
        TemplatingContext context = new TemplatingContext();
        context.putVariable(ReportingConstants.VAR_PROTECTION_COVERAGE, info);
        return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_PROTECTION_COVERAGE);
    }

    /**
     * Each section adds two summary rows of title and count, one for protected and one for
     * unprotected items. It also adds one detail entry, which holds both lists and titles for both
     * the filled and the empty case.
     */
    private void addSection(ReportProtectionCoverageInfoDto info, String titleSuffix, ProtectionInfoDto protectedItems, ProtectionInfoDto unprotectedItems) {
        info.getSummaryList().add(new String[]{Lang.get("service.reporting.pc.protected", titleSuffix), String.valueOf(count(protectedItems))});
        info.getSummaryList().add(new String[]{Lang.get("service.reporting.pc.unprotected", titleSuffix), String.valueOf(count(unprotectedItems))});
        info.getDetailList().add(new ProtectedHypervisorInfoDto()
                .setProtectedTitle(Lang.get("service.reporting.pc.protected", titleSuffix))
                .setNoProtectedTitle(Lang.get("service.reporting.no.pc.protected", titleSuffix))
                .setProtectedItemsInfo(protectedItems)
                .setUnprotectedTitle(Lang.get("service.reporting.pc.unprotected", titleSuffix))
                .setNoUnprotectedTitle(Lang.get("service.reporting.no.pc.unprotected", titleSuffix))
                .setUnprotectedItemsInfo(unprotectedItems));
    }

    /**
     * One block per table: a title row, the header row and the rows, then an empty row.
     */
    private ReportCsvSourceDataDto toCsv(List<CollectProtectionCoverageInfoResponse> responses) {
        // Unlike the PDF and HTML data, the parent blocks are always attempted here. addCsvBlock
        // drops any block whose list is null. Each response gives up to four blocks, in this
        // order: protected, unprotected, protected parents, unprotected parents.
        List<String[]> rows = new ArrayList<>();
        for (CollectProtectionCoverageInfoResponse response : responses) {
            addCsvBlock(rows, Lang.get("service.reporting.pc.protected", response.getTitleSuffix()), response.getProtectedItemsInfo());
            addCsvBlock(rows, Lang.get("service.reporting.pc.unprotected", response.getTitleSuffix()), response.getUnprotectedItemsInfo());
            addCsvBlock(rows, Lang.get("service.reporting.pc.protected", response.getParentTitleSuffix()), response.getProtectedParentItemsInfo());
            addCsvBlock(rows, Lang.get("service.reporting.pc.unprotected", response.getParentTitleSuffix()), response.getUnprotectedParentItemsInfo());
        }
        // The CSV data is marked to start with a byte order mark.
        return new ReportCsvSourceDataDto(rows).setBom(true);
    }

    /**
     * A null list adds nothing, not even its title row.
     */
    private static void addCsvBlock(List<String[]> rows, String title, ProtectionInfoDto info) {
        if (info == null) {
            return;
        }
        rows.add(new String[]{title});
        rows.add(info.getHeaders());
        for (String[] row : info.getRows()) {
            // Each row is copied, so the CSV rows do not share arrays with the coverage DTOs. The
            // header row is added as it is.
            rows.add(Arrays.copyOf(row, row.length));
        }
        // An empty array gives the blank row that separates this block from the next.
        rows.add(new String[0]);
    }

    /**
     * A null list counts as zero items. Otherwise the count is its number of rows.
     */
    private static int count(ProtectionInfoDto info) {
        return info == null ? 0 : info.getRows().size();
    }
}
