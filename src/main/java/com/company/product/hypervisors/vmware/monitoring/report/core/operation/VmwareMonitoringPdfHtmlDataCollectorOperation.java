/*
 * Builds PDF monitoring reports for VMware. create loads the stored report, switches on its type
 * and hands it to one of five process methods. Each of them fills a type-specific report DTO with
 * a branded header, a summary, the report's settings and rows converted from model objects, puts
 * it into a templating context and passes that context with a template name to the PDF/HTML
 * writer. Host and VM reports also embed line charts: createLineChartImage gets points through
 * createDataset, draws them with JFreeChart into a PNG under the "report-data" storage folder and
 * returns the file, which the caller links into the DTO and deletes once the writer has returned.
 * Failures surface as VmwareMonitoringServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.operation;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringDatastoreCapacitySummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringHostPerformanceSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringInfrastructureOverviewSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringProtectionReportSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringVmPerformanceSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportDatastoreCapacityInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportHostPerformanceInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportInfrastructureOverviewInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportProtectionInfoDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.ReportVmPerformanceInfoDto;
import com.company.product.api.services.monitoring.report.dto.HeaderInfoDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants.MONITORING_DATE_FILTER;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportService;
import com.company.product.hypervisors.vmware.monitoring.report.core.VmwareMonitoringReportServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportDatastoreCapacity;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportProtectionHost;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.call.CollectReportChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.reporting.core.ReportingConstants.OUTPUT_TYPE;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.RenderingUtils.DATA_SIZE;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class keeps no mutable state of its own, only injected collaborators and constants. Every
 * call builds its own context, DTOs and image files, so one shared Spring instance can serve
 * several report requests.
 */
@Component
public class VmwareMonitoringPdfHtmlDataCollectorOperation {

    /**
     * Renders a template with its context into the final document. Every process method ends with
     * write(fileName, OUTPUT_TYPE.PDF, data).
     */
    @Autowired
    private PdfHtmlReportWriter writer;
    /**
     * Supplies the logo path that buildHeaderInfo puts into each report header.
     */
    @Autowired
    private BrandingResolver brandingResolver;
    /**
     * Returns the summary and setting DTOs for a report vid. The summary comes back as a general
     * type and each process method casts it to its own summary class, so a report whose stored
     * type does not match its summary fails with a ClassCastException, which is then wrapped.
     */
    @Autowired
    private VmwareMonitoringReportServiceIntegration vmwareMonitoringReportServiceIntegration;
    /**
     * Gives the "report-data" folder in which createLineChartImage writes chart PNGs.
     */
    @Autowired
    private StorageFolderService storageFolderService;
    /**
     * Source of the raw line chart points that createDataset turns into a time series.
     */
    @Autowired
    private MonitoringReportService monitoringReportService;

    /**
     * Loads the report model by vid in create, and its per-type row lists by numeric id in the
     * process methods.
     */
    @Autowired
    private VmwareMonitoringReportService vmwareMonitoringReportService;

    /**
     * Template names, one per report type, handed to ReportPdfHtmlSourceDataDto. They decide which
     * template the writer renders with the "monitoringReport" variable.
     */
    private final static String TEMPLATE_INFRASTRUCTURE_OVERVIEW_REPORT = "monitoring-infrastructure-overview";
    private final static String TEMPLATE_PROTECTION_REPORT = "monitoring-protection";
    private final static String TEMPLATE_HOST_PERFORMANCE_REPORT = "monitoring-host-performance";
    private final static String TEMPLATE_VM_PERFORMANCE_REPORT = "monitoring-vm-performance";
    private final static String TEMPLATE_DATASTORE_REPORT = "monitoring-datastore-capacity";
    /**
     * Extension for chart files. It matches the "PNG" format that createLineChartImage passes to
     * ImageIO.write.
     */
    private static final String IMAGE_REPORT_SUFFIX = ".png";
    /**
     * Passed unchanged to setIconPos of every header built by buildHeaderInfo.
     */
    private final static int ICON_FILE_REPORT = 42;
    /**
     * Creates a monitoring report.
     *
     * @param request the request to create monitoring report
     * @return the CreateReportResponse
     */
    public CreateReportResponse create(CreateMonitoringReportRequest request) throws VmwareMonitoringServiceException {
        // The whole dispatch, including the unsupported-type case, sits inside this try, so
        // callers only ever see VmwareMonitoringServiceException.
        try {
            DateTimeZone clientZone = request.getClientZone();
            // The report's stored type picks the branch. HOST and VM receive the whole request
            // because their charts need its date ranges and filters; the other three only need the
            // client zone.
            MonitoringReport mr = vmwareMonitoringReportService.getByVid(request.getReportVid());
            switch (mr.getType()) {
                case INFRASTRUCTURE:
                    return processInfrastructureOverviewReport(mr, clientZone);
                case PROTECTION:
                    return processProtectionOverviewReport(mr, clientZone);
                case HOST:
                    return processHostReport(mr, request);
                case VM:
                    return processVmReport(mr, request);
                case DATASTORE:
                    return processDatastoreReport(mr, clientZone);
                // Any report type without a branch ends here, and the catch below wraps this
                // exception too.
                default:
                    throw new FeatureNotSupportedException("Feature not supported");
            }
        } catch (Throwable t) {
            // Exceptions already wrapped by a process method are wrapped again here, so the
            // original cause may sit two or more levels down the cause chain.
            throw new VmwareMonitoringServiceException(t);
        }
    }

    private CreateReportResponse processInfrastructureOverviewReport(MonitoringReport mr,
            DateTimeZone clientZone) throws VmwareMonitoringServiceException {
        try {
            // The vid is derived from the model here, whereas host and VM reports take it from the
            // request. It keys both the summary and the setting lookups.
            String reportVid = InventoryTypeService.toVid(mr);
            ReportInfrastructureOverviewInfoDto reportDto = new ReportInfrastructureOverviewInfoDto();
            // Generation time in the client's zone. Its formatted form goes into both the file
            // name and the header.
            DateTime nowTz = new DateTime().withZone(clientZone);
            String timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
            String reportType = Lang.get("monitoring.report.infrastructure.overview");
            // The localized file pattern receives the report type title and the timestamp. The
            // result then passes through renderFilename with "_" and names the generated PDF.
            String fileName = Lang.get("monitoring.service.reporting.file.pattern", reportType, timestamp);
            fileName = RenderingUtils.renderFilename(fileName, "_");
            TemplatingContext context = new TemplatingContext();
            // The context starts empty and is bound to the template now. The report DTO is only
            // added just before writer.write, once every part of it is filled.
            SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_INFRASTRUCTURE_OVERVIEW_REPORT);
            reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType, timestamp));

            // Cast to the infrastructure summary class; a summary of another kind throws here.
            MonitoringInfrastructureOverviewSummaryDto summaryDto = (MonitoringInfrastructureOverviewSummaryDto) vmwareMonitoringReportServiceIntegration
                    .getReportSummary(reportVid);
            reportDto.setSummaryDto(summaryDto);

            MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration.getReportSetting(reportVid,
                    clientZone);
            // nowTz and timestamp are reused: from here on they hold the time the report setting
            // was added, not the generation time. The header and file name have already taken the
            // generation timestamp, so this reassignment has to stay after them.
            nowTz = settingDto.getAdded().withZone(clientZone);
            timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
            settingDto.setAddedTimestamp(timestamp).setTypeTitle(reportType);
            reportDto.setSettingDto(settingDto);

            // Rows are fetched by the model's numeric id, while summary and setting use the vid.
            List<MonitoringReportInfrastructureVCenter> vCenters = vmwareMonitoringReportService
                    .getReportInfrastructureVCenter(mr.getId());
            reportDto.setVCenterServerDtos(convertToVCenterServerDtos(vCenters));

            List<MonitoringReportInfrastructureHost> hosts = vmwareMonitoringReportService
                    .getReportInfrastructureHost(mr.getId());
            reportDto.setHostAllocationDtos(convertToHostAllocationDto(hosts));

            // All five report types publish their DTO under this same variable name, which the
            // templates read.
            context.putVariable("monitoringReport", reportDto);

            // The writer reads the context filled above and produces the PDF named by fileName.
            GeneratedReport report = writer.write(fileName, OUTPUT_TYPE.PDF, data);
            return new CreateReportResponse(report);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Keeps input order and builds one DTO per vCenter row; an empty list gives an empty list.
     * Memory and capacity are copied raw and also formatted with prettyBytes for display.
     */
    private List<MonitoringReportVCenterServerDto> convertToVCenterServerDtos(List<MonitoringReportInfrastructureVCenter> vCenters) {
        List<MonitoringReportVCenterServerDto> dtos = new ArrayList<MonitoringReportVCenterServerDto>();
        MonitoringReportVCenterServerDto reportVCenterServerDto = null;
        for (MonitoringReportInfrastructureVCenter vc : vCenters) {

            // A new DTO is created on every pass, so list entries never share one object even
            // though the variable is declared outside the loop.
            reportVCenterServerDto = new MonitoringReportVCenterServerDto()
                    .setName(vc.getName())
                    .setCountDataCenters(vc.getCountDataCenters())
                    .setCountClusters(vc.getCountClusters())
                    .setCountVms(vc.getCountVms())
                    .setCountHosts(vc.getCountHosts())
                    .setCpuGHz(vc.getCpuGHz())
                    .setMemoryGB(vc.getMemoryGB())
                    .setMemoryPrettyBytes(RenderingUtils.prettyBytes(vc.getMemoryGB()))
                    .setCapacityTB(vc.getCapacityTB())
                    .setCapacityPrettyBytes(RenderingUtils.prettyBytes(vc.getCapacityTB()));

            dtos.add(reportVCenterServerDto);
        }
        return dtos;
    }

    /**
     * One DTO per host row, in input order. vCenter name, host name, core, VM and CPU counts and
     * the per-VM and per-core CPU ratios are copied unchanged.
     */
    private List<MonitoringReportHostAllocationDto> convertToHostAllocationDto(List<MonitoringReportInfrastructureHost> hosts) {
        List<MonitoringReportHostAllocationDto> dtos = new ArrayList<MonitoringReportHostAllocationDto>();
        MonitoringReportHostAllocationDto dto = null;
        for (MonitoringReportInfrastructureHost host : hosts) {

            dto = new MonitoringReportHostAllocationDto()
                    .setVcName(host.getVcName())
                    .setHostName(host.getName())
                    .setCores(host.getCpuCores())
                    .setCountVms(host.getCountVms())
                    .setCountCpus(host.getCountCpus())
                    .setCpuPerVms(host.getCpuPerVMs())
                    .setCpuPerCores(host.getCpuPerCores());

            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Same flow as the infrastructure report: header, cast summary, setting with its added
     * timestamp, then rows. The rows here are protection hosts, loaded by the model's numeric id.
     */
    private CreateReportResponse processProtectionOverviewReport(MonitoringReport mr,
            DateTimeZone clientZone) throws VmwareMonitoringServiceException {
        try {
            String reportVid = InventoryTypeService.toVid(mr);
            ReportProtectionInfoDto reportDto = new ReportProtectionInfoDto();
            DateTime nowTz = new DateTime().withZone(clientZone);
            String timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
            String reportType = Lang.get("monitoring.report.protection.report");
            String fileName = Lang.get("monitoring.service.reporting.file.pattern", reportType, timestamp);
            fileName = RenderingUtils.renderFilename(fileName, "_");
            TemplatingContext context = new TemplatingContext();
            SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_PROTECTION_REPORT);
            reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType, timestamp));

            MonitoringProtectionReportSummaryDto summaryDto = (MonitoringProtectionReportSummaryDto) vmwareMonitoringReportServiceIntegration
                    .getReportSummary(reportVid);
            reportDto.setSummaryDto(summaryDto);

            MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration.getReportSetting(reportVid,
                    clientZone);
            nowTz = settingDto.getAdded().withZone(clientZone);
            timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
            settingDto.setAddedTimestamp(timestamp).setTypeTitle(reportType);
            reportDto.setSettingDto(settingDto);

            List<MonitoringReportProtectionHost> hosts = vmwareMonitoringReportService
                    .getReportProtectionHost(mr.getId());
            reportDto.setHostAllocationDtos(convertToProtectionHostAllocationDto(hosts));

            context.putVariable("monitoringReport", reportDto);

            GeneratedReport report = writer.write(fileName, OUTPUT_TYPE.PDF, data);
            return new CreateReportResponse(report);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Each protection row becomes a host allocation DTO carrying host name, VM name and values
     * read from getLicensed. vCenter name and counts are not set here.
     */
    private List<MonitoringReportHostAllocationDto> convertToProtectionHostAllocationDto(List<MonitoringReportProtectionHost> hosts) {
        List<MonitoringReportHostAllocationDto> dtos = new ArrayList<MonitoringReportHostAllocationDto>();
        MonitoringReportHostAllocationDto dto = null;
        for (MonitoringReportProtectionHost host : hosts) {

            dto = new MonitoringReportHostAllocationDto()
                    .setHostName(host.getHostName())
                    .setVmName(host.getVmName())
                    .setLicense(host.getLicensed())
                    .setInvolveBackupJob(host.getLicensed());
            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Host performance report. Its vid and zone come from the request, and it draws two CPU
     * charts, each with its own date range and filter: set 1 for MHz usage, set 2 for percent
     * usage.
     */
    private CreateReportResponse processHostReport(MonitoringReport mr,
            CreateMonitoringReportRequest request) throws VmwareMonitoringServiceException {
        try {
            String reportVid = request.getReportVid();
            DateTimeZone clientZone = request.getClientZone();
            ReportHostPerformanceInfoDto reportDto = new ReportHostPerformanceInfoDto();
            DateTime nowTz = new DateTime().withZone(clientZone);
            String timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
            String reportType = Lang.get("monitoring.report.host.performance.report");
            String fileName = Lang.get("monitoring.service.reporting.file.pattern", reportType, timestamp);
            fileName = RenderingUtils.renderFilename(fileName, "_");
            TemplatingContext context = new TemplatingContext();
            SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_HOST_PERFORMANCE_REPORT);
            reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType, timestamp));

            MonitoringHostPerformanceSummaryDto summaryDto = (MonitoringHostPerformanceSummaryDto) vmwareMonitoringReportServiceIntegration
                    .getReportSummary(
                    reportVid);
            reportDto.setSummaryDto(summaryDto);

            MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration.getReportSetting(reportVid,
                    clientZone);
            nowTz = settingDto.getAdded().withZone(clientZone);
            timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
            settingDto.setAddedTimestamp(timestamp).setTypeTitle(reportType);
            reportDto.setSettingDto(settingDto);

            // Chart file base name is the PDF file name plus the counter's name.
            // createLineChartImage hands it to createUniqueFile together with the .png suffix.
            String imageName = fileName + COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE.toString();
            File cpuGhzImage = createLineChartImage(reportVid, imageName, request.getFromDate1(), request.getToDate1(),
                    COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE, request.getFilter1(), request.getClientZone());

            // The template receives the chart's file URL in external form, so the renderer loads
            // the image from disk. The file therefore has to exist until writer.write returns.
            reportDto.setCpuUsageGhzChart(cpuGhzImage.toURI().toURL().toExternalForm());

            imageName = fileName + COUNTER_TYPE.CPU_USAGE_AVERAGE.toString();
            File cpuPercentImage = createLineChartImage(reportVid, imageName, request.getFromDate2(), request.getToDate2(),
                    COUNTER_TYPE.CPU_USAGE_AVERAGE, request.getFilter2(), request.getClientZone());

            reportDto.setCpuUsagePercentChart(cpuPercentImage.toURI().toURL().toExternalForm());

            context.putVariable("monitoringReport", reportDto);

            // Rendering happens here, while both chart files are still on disk.
            GeneratedReport report = writer.write(fileName, OUTPUT_TYPE.PDF, data);

            // Once the PDF exists the chart images are no longer needed and are removed. The
            // boolean result of delete is not checked.
            if (cpuGhzImage.exists()) {
                cpuGhzImage.delete();
            }
            if (cpuPercentImage.exists()) {
                cpuPercentImage.delete();
            }

            return new CreateReportResponse(report);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * VM performance report with three charts: CPU usage with range and filter set 1, memory with
     * set 2 and disk with set 3. All use the vid and zone from the request.
     */
    private CreateReportResponse processVmReport(MonitoringReport mr,
            CreateMonitoringReportRequest request) throws VmwareMonitoringServiceException {
        try {
            try {
                String reportVid = request.getReportVid();
                DateTimeZone clientZone = request.getClientZone();
                ReportVmPerformanceInfoDto reportDto = new ReportVmPerformanceInfoDto();
                DateTime nowTz = new DateTime().withZone(clientZone);
                String timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
                String reportType = Lang.get("monitoring.report.vm.performance.report");
                String fileName = Lang.get("monitoring.service.reporting.file.pattern", reportType, timestamp);
                fileName = RenderingUtils.renderFilename(fileName, "_");
                TemplatingContext context = new TemplatingContext();
                SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_VM_PERFORMANCE_REPORT);
                reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType, timestamp));

                MonitoringVmPerformanceSummaryDto summaryDto = (MonitoringVmPerformanceSummaryDto) vmwareMonitoringReportServiceIntegration
                        .getReportSummary(reportVid);
                reportDto.setSummaryDto(summaryDto);

                MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration
                        .getReportSetting(reportVid, clientZone);
                nowTz = settingDto.getAdded().withZone(clientZone);
                timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
                settingDto.setAddedTimestamp(timestamp).setTypeTitle(reportType);
                reportDto.setSettingDto(settingDto);

                // The CPU chart uses the CPU_USAGE_AVERAGE counter and goes into the percent chart
                // slot of the DTO.
                String imageName = fileName + COUNTER_TYPE.CPU_USAGE_AVERAGE.toString();
                File cpuGhzImage = createLineChartImage(reportVid, imageName, request.getFromDate1(),
                        request.getToDate1(), COUNTER_TYPE.CPU_USAGE_AVERAGE, request.getFilter1(), request.getClientZone());
                reportDto.setCpuUsagePercentChart(cpuGhzImage.toURI().toURL().toExternalForm());

                imageName = fileName + COUNTER_TYPE.MEMORY_USAGE_AVERAGE.toString();
                File memoryImage = createLineChartImage(reportVid, imageName, request.getFromDate2(), request.getToDate2(),
                        COUNTER_TYPE.MEMORY_USAGE_AVERAGE, request.getFilter2(), request.getClientZone());
                reportDto.setMemoryUsagePercentChart(memoryImage.toURI().toURL().toExternalForm());

                // The disk chart's file is named with the DISK_USAGE_AVERAGE counter and is linked
                // the same way as the two charts above.
                imageName = fileName + COUNTER_TYPE.DISK_USAGE_AVERAGE.toString();
                File diskImage = createLineChartImage(reportVid, imageName, request.getFromDate3(), request.getToDate3(),
                        COUNTER_TYPE.DISK_USAGE_AVERAGE, request.getFilter3(), request.getClientZone());
                reportDto.setDiskUsagePercentChart(diskImage.toURI().toURL().toExternalForm());

                context.putVariable("monitoringReport", reportDto);

                // All three image files are still present while the writer renders.
                GeneratedReport report = writer.write(fileName, OUTPUT_TYPE.PDF, data);

                // Each chart file is removed only after the PDF has been written.
                if (cpuGhzImage.exists()) {
                    cpuGhzImage.delete();
                }
                if (memoryImage.exists()) {
                    memoryImage.delete();
                }
                if (diskImage.exists()) {
                    diskImage.delete();
                }

                return new CreateReportResponse(report);
            } catch (Throwable t) {
                throw new VmwareMonitoringServiceException(t);
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Datastore capacity report. It follows the infrastructure flow, but the summary is enriched
     * and the rows are datastores.
     */
    private CreateReportResponse processDatastoreReport(MonitoringReport mr, DateTimeZone clientZone) throws
            VmwareMonitoringServiceException {
        try {
            String reportVid = InventoryTypeService.toVid(mr);
            ReportDatastoreCapacityInfoDto reportDto = new ReportDatastoreCapacityInfoDto();
            DateTime nowTz = new DateTime().withZone(clientZone);
            String timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
            String reportType = Lang.get("monitoring.report.datastore.report");
            String fileName = Lang.get("monitoring.service.reporting.file.pattern", reportType, timestamp);
            fileName = RenderingUtils.renderFilename(fileName, "_");
            TemplatingContext context = new TemplatingContext();
            SourceDataDto data = new ReportPdfHtmlSourceDataDto(context, TEMPLATE_DATASTORE_REPORT);
            reportDto.setHeaderInfo(buildHeaderInfo(mr.getName(), reportType, timestamp));

            MonitoringDatastoreCapacitySummaryDto summaryDto = (MonitoringDatastoreCapacitySummaryDto) vmwareMonitoringReportServiceIntegration
                    .getReportSummary(reportVid);

            // The integration's summary DTO is changed in place: its raw capacity is formatted
            // through prettyBytes for the template before the DTO is attached.
            summaryDto.setCapacityPrettyBytes(RenderingUtils.prettyBytes(summaryDto.getCapacity()));
            reportDto.setSummaryDto(summaryDto);

            MonitoringReportSettingDto settingDto = vmwareMonitoringReportServiceIntegration.getReportSetting(reportVid,
                    clientZone);
            nowTz = settingDto.getAdded().withZone(clientZone);
            timestamp = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3());
            settingDto.setAddedTimestamp(timestamp).setTypeTitle(reportType);
            reportDto.setSettingDto(settingDto);

            // Datastore rows come by numeric id and are converted with usage figures worked out in
            // convertToDatastoreCapacityDto.
            List<MonitoringReportDatastoreCapacity> datastores = vmwareMonitoringReportService
                    .getReportDatastoreCapacity(mr.getId());
            reportDto.setDatastoreDtos(convertToDatastoreCapacityDto(datastores));

            context.putVariable("monitoringReport", reportDto);

            GeneratedReport report = writer.write(fileName, OUTPUT_TYPE.PDF, data);
            return new CreateReportResponse(report);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Produces one PNG chart for a counter over a date range and returns its file. The caller must
     * delete the file after use.
     */
    private File createLineChartImage(String reportVid, String fileName, DateTime fromDate, DateTime toDate,
            COUNTER_TYPE counterType, MONITORING_DATE_FILTER filter, DateTimeZone clientZone)
            throws VmwareMonitoringServiceException {

        try {
            // The image file is created in the "report-data" folder before any data is fetched.
            // createUniqueFile receives the base name and the suffix.
            File imageFile = CommonUtils.createUniqueFile(storageFolderService.getFolder("report-data"), fileName,
                    IMAGE_REPORT_SUFFIX);
            XYDataset dataset = createDataset(reportVid, fromDate, toDate, counterType, filter, clientZone);
            String title = "";
            // Title and both axis labels are empty strings, so the image shows only the plotted
            // line and its axes.
            JFreeChart chart = ChartFactory.createTimeSeriesChart(title, "", "", dataset);
            // Each theme font keeps its style and size but switches to the logical family
            // "SansSerif", which Java maps to an installed font on every platform.
            StandardChartTheme chartTheme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
            String defaultFont = "SansSerif";
            Font oldExtraLargeFont = chartTheme.getExtraLargeFont();
            Font oldLargeFont = chartTheme.getLargeFont();
            Font oldRegularFont = chartTheme.getRegularFont();
            Font oldSmallFont = chartTheme.getSmallFont();
            Font extraLargeFont = new Font(defaultFont, oldExtraLargeFont.getStyle(), oldExtraLargeFont.getSize());
            Font largeFont = new Font(defaultFont, oldLargeFont.getStyle(), oldLargeFont.getSize());
            Font regularFont = new Font(defaultFont, oldRegularFont.getStyle(), oldRegularFont.getSize());
            Font smallFont = new Font(defaultFont, oldSmallFont.getStyle(), oldSmallFont.getSize());

            chartTheme.setExtraLargeFont(extraLargeFont);
            chartTheme.setLargeFont(largeFont);
            chartTheme.setRegularFont(regularFont);
            chartTheme.setSmallFont(smallFont);
            // The theme is applied once here. Number format, date format, renderer and plot
            // settings below come later and are not changed by it.
            chartTheme.apply(chart);
            // At most two fraction digits and no grouping. For example 1234.567 renders as
            // "1234.57" and 50 as "50".
            NumberFormat formatter = new DecimalFormat("###.##");

            // The casts hold because a time series chart from ChartFactory is an XYPlot with a
            // NumberAxis for values and a DateAxis for time.
            XYPlot plot = (XYPlot) chart.getPlot();
            ((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride(formatter);
            // Time labels show only year, month and day. Hour-level ranges therefore repeat one
            // date, formatted in the JVM default zone since no zone is set on this format.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            ((DateAxis) plot.getDomainAxis()).setDateFormatOverride(dateFormat);
            // A fresh renderer replaces the chart's default one. Series 0 is drawn as a plain blue
            // line with no point shapes and is left out of the legend.
            final XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();

            renderer.setSeriesPaint(0, Color.BLUE);
            renderer.setDefaultShapesVisible(false);
            renderer.setSeriesVisibleInLegend(0, false);
            plot.setRenderer(renderer);
            plot.setBackgroundPaint(Color.WHITE);
            plot.setOutlineVisible(false);
            plot.setDomainCrosshairVisible(false);

            // The image size is fixed in pixels whatever the range or number of points.
            int width = 720; /* Width of the chart */
            int height = 200; /* Height of the chart */
            BufferedImage image = chart.createBufferedImage(width, height);
            // The image is written into the file created at the start; that same file is returned
            // to the caller.
            ImageIO.write(image, "PNG", imageFile);
            return imageFile;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Builds the time series dataset of the given counter for the chart.
     */
    private XYDataset createDataset(String reportVid, DateTime fromDate, DateTime toDate, COUNTER_TYPE counterType,
            MONITORING_DATE_FILTER filter, DateTimeZone clientZone)
            throws VmwareMonitoringServiceException {
        // The request carries the vid, counter, filter, the VMware hypervisor type and the range
        // as epoch milliseconds.
        try {
            final CollectReportChartDataRequest request = new CollectReportChartDataRequest()
                    .setVid(reportVid)
                    .setCounterType(counterType)
                    .setFilter(filter)
                    .setHvType(HvType.VMWARE)
                    .setFromDate(fromDate.getMillis())
                    .setToDate(toDate.getMillis());
            // Values and date-times in the response are read as parallel lists by the same index.
            // The loop is bounded by the values list, so the date list must be at least as long.
            MonitoringLineChartResponse lineChartData = monitoringReportService.getLineChartData(request);

            final TimeSeriesCollection dataset = new TimeSeriesCollection();
            // A single unnamed series holds every point; the renderer later shows it as series 0.
            final TimeSeries series1 = new TimeSeries("");

            // startInterval tracks the start of the current bucket, whose width comes from
            // getEndInterval. It starts at the first point's time and moves one bucket forward
            // when a point reaches or passes the bucket end. With filter DAY and a first point at
            // 10:00, a point at 10:20 keeps the start, and a point at 11:00 moves it to 11:00. A
            // point equal to the start leaves it unchanged.
            DateTime startInterval = null;
            for (int i = 0; i < lineChartData.getValues().size(); i++) {
                DateTime intervalTime = lineChartData.getDateTimes().get(i);

                if (i == 0) {
                    startInterval = intervalTime;
                } else {
                    // For every point after the first the bucket end is recomputed from the
                    // current start; CUSTOM filters also use fromDate and toDate.
                    DateTime endInterval = getEndInterval(startInterval, filter, fromDate, toDate);
                    if (!(intervalTime.getMillis() > startInterval.getMillis() && intervalTime.getMillis() < endInterval
                            .getMillis())) {
                        if (intervalTime.getMillis() >= endInterval.getMillis()) {
                            startInterval = endInterval;
                        }
                    }
                }

                // Points are keyed by millisecond. A later point at the same instant replaces the
                // earlier value instead of adding a second one.
                series1.addOrUpdate(new Millisecond(new Date(intervalTime.getMillis())), lineChartData.getValues().get(i));
            }
            dataset.addSeries(series1);

            return dataset;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Returns the end of the bucket starting at startInterval: HOUR spans 5 minutes, DAY 1 hour,
     * WEEK 1 day, MONTH 2 days and YEAR 1 month. CUSTOM picks a width from the range's length. Any
     * other filter yields null, and createDataset then calls getMillis on it from the second point
     * on.
     */
    private DateTime getEndInterval(DateTime startInterval, MONITORING_DATE_FILTER filter, DateTime fromDate,
            DateTime toDate) {
        DateTime endInterval = null;

        switch (filter) {
            case HOUR: {
                endInterval = startInterval.plusMinutes(5);
                break;
            }
            case DAY: {
                endInterval = startInterval.plusHours(1);
                break;
            }
            case WEEK: {
                endInterval = startInterval.plusDays(1);
                break;
            }
            case MONTH: {
                endInterval = startInterval.plusDays(2);
                break;
            }
            case YEAR: {
                endInterval = startInterval.plusMonths(1);
                break;
            }
            case CUSTOM:
                // Whole days from fromDate to the day after toDate, so a range within a single day
                // counts as 1. A count of 1 or less, including a toDate before fromDate, gives
                // hourly buckets. 2 to 7 days give daily buckets, 8 to 30 two-day buckets, and 31
                // or more monthly ones.
                int betweenDays = Days.daysBetween(fromDate, toDate.plusDays(1)).getDays();
                if (betweenDays > 1 && betweenDays <= 7) {
                    endInterval = startInterval.plusDays(1);
                } else if (betweenDays > 7 && betweenDays <= 30) {
                    endInterval = startInterval.plusDays(2);
                } else if (betweenDays > 30) {
                    endInterval = startInterval.plusMonths(1);
                } else {
                    endInterval = startInterval.plusHours(1);
                }
                break;
            default:
                break;
        }
        return endInterval;
    }

    /**
     * Tells whether an axis label belongs at date, given the current bucket start. HOUR never
     * shows one. DAY shows it once the hour differs from the start and at least 30 minutes have
     * passed. Any filter without a case, CUSTOM included, returns false, and the result is never
     * null.
     */
    private Boolean isDisplayLabel(DateTime date, DateTime startInterval, MONITORING_DATE_FILTER filter) {
        Boolean displayLabel = false;
        switch (filter) {
            case HOUR: {
                displayLabel = false;
                break;
            }
            case DAY: {
                if ((date.getHourOfDay() != startInterval.getHourOfDay()) && (date.getMillis() >= startInterval
                        .plusMinutes(30).getMillis())) {
                    displayLabel = true;
                }
                break;
            }
            case WEEK:
            case MONTH:
                // Needs a day of month unlike the start's and a time no earlier than the start
                // plus 12 milliseconds, which is what Joda's plus(long) adds.
                if ((date.getDayOfMonth() != startInterval.getDayOfMonth()) && (date.getMillis() >= startInterval.plus(12L)
                        .getMillis())) {
                    displayLabel = true;
                }
                break;
            case YEAR: {
                // Needs a month unlike the start's and at least 15 days past the start.
                if ((date.getMonthOfYear() != startInterval.getMonthOfYear()) && (date.getMillis() >= startInterval
                        .plusDays(15).getMillis())) {
                    displayLabel = true;
                }
                break;
            }
            default:
                break;
        }

        return displayLabel;
    }

    /**
     * One DTO per datastore row, in input order. Capacity, free and used space are formatted with
     * prettyBytes using DATA_SIZE.GB.
     */
    private List<MonitoringReportDatastoreDto> convertToDatastoreCapacityDto(List<MonitoringReportDatastoreCapacity> datastores) {
        List<MonitoringReportDatastoreDto> dtos = new ArrayList<MonitoringReportDatastoreDto>();
        MonitoringReportDatastoreDto dto = null;

        for (MonitoringReportDatastoreCapacity ds : datastores) {

            // Used space is capacity minus free space; capacity 500 and free 120 give 380. The
            // percentage field takes ds.getUsedSpace unchanged, while this difference fills the
            // used space fields.
            Long usedSpace = ds.getCapacity() - ds.getFreeSpace();

            dto = new MonitoringReportDatastoreDto()
                    .setDatastoreName(ds.getDatastoreName())
                    .setCapacityPrettyBytes(RenderingUtils.prettyBytes(null, ds.getCapacity(), DATA_SIZE.GB))
                    .setFreeSpacePrettyBytes(RenderingUtils.prettyBytes(null, ds.getFreeSpace(), DATA_SIZE.GB))
                    .setPercentUsedSpace(ds.getUsedSpace())
                    .setUsedSpace(usedSpace)
                    .setUsedSpacePrettyBytes(RenderingUtils.prettyBytes(null, usedSpace, DATA_SIZE.GB))
                    .setCountVms(ds.getCountVms());
            dtos.add(dto);
        }
        return dtos;
    }

    /**
     * Build header info
     */
    private HeaderInfoDto buildHeaderInfo(String rpName, String rpType, String timestamp) throws MalformedURLException {
        return new HeaderInfoDto().setLogo(brandingResolver.getLogoPath()).setTimestamp(timestamp).setIconPos(
                ICON_FILE_REPORT).setLine1(rpName).setLine2(rpType);
    }
}
