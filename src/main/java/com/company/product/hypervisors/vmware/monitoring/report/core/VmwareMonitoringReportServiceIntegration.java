/*
 * Carries out the report service's integration calls for VMware reports, using gr and the report
 * operations. A report is found by vid through vmwareMonitoringReportService.getByVid, while its
 * child rows are found by reportId: containers, objects, excluded vids, schedule, summary and the
 * collected tables. Saving, collecting, document creation and mailing are each passed to their own
 * operation. Chart, count and valid date queries first reduce a report to one subject item with
 * getSubjectVid, then ask vmwareMonitoringServiceIntegration about that item. Methods wrap any
 * Throwable in MonitoringReportServiceIntegrationException, and the two delete methods that call
 * other methods of this class pass an already wrapped one through unchanged.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringDatastoreCapacitySummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringHostPerformanceSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringInfrastructureOverviewSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringProtectionReportSummaryDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportHostAllocationDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportVCenterServerDto;
import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringVmPerformanceSummaryDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportDatastoreCapacity;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportGroup;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportProtectionHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringEmailReportOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringPdfHtmlDataCollectorOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportDataCollectOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportDataSaveOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportScheduleOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.report.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportHostAllocationResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportVCenterServerResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.integration.MonitoringReportServiceIntegration;
import com.company.product.services.monitoring.report.core.integration.MonitoringReportServiceIntegrationException;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.RenderingUtils.DATA_SIZE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The VMware side of the monitoring reports: their definitions, groups, collected rows, documents and mails, as the
 * report service asks for them.
 */
@Service
public class VmwareMonitoringReportServiceIntegration implements MonitoringReportServiceIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmwareMonitoringReportService vmwareMonitoringReportService;
    @Autowired
    private VmwareMonitoringReportDataSaveOperation vmwareMonitoringReportDataSaveOperation;
    @Autowired
    private VmwareMonitoringReportDataCollectOperation vmwareMonitoringReportDataCollectOperation;
    /**
     * Used only when a report being deleted has schedule properties, to take it off the scheduler
     * first.
     */
    @Autowired
    private VmwareMonitoringReportScheduleOperation vmwareMonitoringReportScheduleOperation;
    @Autowired
    private VmwareMonitoringPdfHtmlDataCollectorOperation vmwareMonitoringPdfHtmlDataCollectorOperation;
    @Autowired
    private VmwareMonitoringEmailReportOperation vmwareMonitoringEmailReportOperation;
    /**
     * Answers the chart, count and valid date queries for a single item. This class always hands
     * it a report's subject vid, never the report's own vid.
     */
    @Autowired
    private VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;
    /**
     * Used only for the machine count of a host report's subject host, taken as the first part of
     * countByEsxHost's result.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    // *****************************************************************************************************************
    // groups
    // *****************************************************************************************************************

    @Override
    public void saveGroup(SaveMonitoringReportGroupRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            gr.write(() -> {
                // A null vid makes a new group. Otherwise the existing row is loaded by the id
                // taken from the vid, and only its name is changed.
                MonitoringReportGroup group = request.getVid() == null ? new MonitoringReportGroup()
                        : gr.get(MonitoringReportGroup.class, InventoryTypeService.getIdFromVid(request.getVid()));
                gr.save(group.setName(request.getName()));
            });
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public void moveToGroup(MonitoringReportMoveToGroupRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            gr.write(() -> {
                MonitoringReport report = vmwareMonitoringReportService.getByVid(request.getVid());
                // A null group vid takes the report out of any group. Otherwise the id parsed from
                // the group vid is stored on the report.
                gr.save(report.setGroupId(request.getGroupVid() == null ? null : InventoryTypeService.getIdFromVid(request.getGroupVid())));
            });
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Removes the group; its reports go with it when asked, else they are left out of any group.
     */
    @Override
    public void deleteGroup(MonitoringReportDeleteGroupRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // The report list is read before anything is removed, so the delete below gets the vid
            // of every report in the group.
            Long groupId = InventoryTypeService.getIdFromVid(request.getVid());
            List<MonitoringReport> reports = gr.getMultipleByAttribute(MonitoringReport.class, null, "groupId", groupId);
            if (Boolean.TRUE.equals(request.getIsDeleteReport())) {
                // deleteMonitoringReports removes each report in turn, outside the write below and
                // before the group row is touched.
                deleteMonitoringReports(reports.stream().map(InventoryTypeService::toVid).toArray(String[]::new));
            }
            gr.write(() -> {
                // Read again inside the write. After a delete this finds only the reports that
                // survived; without one it finds them all. Either way they leave the group before
                // the group row goes.
                for (MonitoringReport report : gr.getMultipleByAttribute(MonitoringReport.class, null, "groupId", groupId)) {
                    gr.save(report.setGroupId(null));
                }
                MonitoringReportGroup group = gr.get(MonitoringReportGroup.class, groupId);
                // A group that is already gone is not an error here; its reports are still taken
                // out of it.
                if (group != null) {
                    gr.remove(group);
                }
            });
        } catch (MonitoringReportServiceIntegrationException e) {
            // Passed on as it is, so a failure inside deleteMonitoringReports is not wrapped a
            // second time.
            throw e;
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringReportGroupDto getGroup(String groupId) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReportGroup group = gr.get(MonitoringReportGroup.class, InventoryTypeService.getIdFromVid(groupId));
            // An unknown id returns null rather than throwing. The returned vid is rebuilt from
            // the row's id with the group type.
            return group == null ? null : new MonitoringReportGroupDto().setHvType(ApiConstants.HvType.VMWARE)
                    .setVid(groupVid(group.getId())).setName(group.getName());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    private static String groupVid(Long id) {
        return InventoryTypeService.toVid(ResourceConstants.TYPE.MONITORING_REPORT_GROUP, id);
    }

    // *****************************************************************************************************************
    // reports
    // *****************************************************************************************************************

    @Override
    public void save(SaveMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // Saving a report definition is entirely the data save operation's job; only its
            // exceptions are wrapped here.
            vmwareMonitoringReportDataSaveOperation.run(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public MonitoringReportDto getMonitoringReport(String reportId) throws MonitoringReportServiceIntegrationException {
        try {
            // The read-only transaction also covers toDto, which loads the report's schedule,
            // containers, objects and excluded vids.
            return toDto(vmwareMonitoringReportService.getByVid(reportId));
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * Removes the reports with what they hold, and takes them off the schedule.
     */
    @Override
    public void deleteMonitoringReports(String[] selectedItemVids) throws MonitoringReportServiceIntegrationException {
        try {
            // Each vid is handled to the end before the next one. A failure stops the loop before
            // later vids are reached, and an empty array does nothing.
            for (String vid : selectedItemVids) {
                MonitoringReport report = vmwareMonitoringReportService.getByVid(vid);
                MonitoringReportScheduleProperties schedule = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class, null,
                        "reportId", report.getId());
                // Only a report that has schedule properties is passed to the scheduler, and this
                // happens before any of its rows are removed.
                if (schedule != null) {
                    vmwareMonitoringReportScheduleOperation.removeFromScheduler(report, schedule);
                }
                // Collected rows go first, through deleteReportData in their own write; the
                // definition rows follow in the write below.
                deleteReportData(Arrays.asList(report.getId()));
                gr.write(() -> {
                    Long reportId = report.getId();
                    // Child rows are removed by reportId before the report row itself, which is
                    // removed last.
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportObject.class, null, "reportId", reportId));
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportContainer.class, null, "reportId", reportId));
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportExcludedVid.class, null, "reportId", reportId));
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportScheduleProperties.class, null, "reportId", reportId));
                    gr.remove(gr.get(MonitoringReport.class, reportId));
                });
            }
        } catch (MonitoringReportServiceIntegrationException e) {
            throw e;
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public MonitoringReportsResponse listMonitoringReports(MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            List<MonitoringReportDto> items = new ArrayList<>();
            // Returns every report sorted by name, each converted with toDto, and the total is the
            // size of that list.
            for (MonitoringReport report : gr.getAllSortedByName(MonitoringReport.class)) {
                items.add(toDto(report));
            }
            return new MonitoringReportsResponse(items, items.size());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public void rename(MonitoringReportRenameRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            gr.write(() -> gr.save(vmwareMonitoringReportService.getByVid(request.getVid()).setName(request.getName())));
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public Integer getMonitoringReportCount() throws MonitoringReportServiceIntegrationException {
        try {
            // Counts every report row, whatever its group or type.
            return gr.getInstanceCount(MonitoringReport.class);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * The reports that cover any of the items.
     */
    @Override
    @Transactional(readOnly = true)
    public List<MonitoringReportDto> checkExistReports(MonitoringCheckExistedReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            Set<Long> reportIds = new LinkedHashSet<>();
            for (String vid : request.getSourceVids()) {
                // Containers match whatever their isMonitored flag. The set drops repeats and
                // keeps the order of first match. So a report holding a vid as both container and
                // object, or matching several vids, appears once.
                gr.getMultipleByAttribute(MonitoringReportContainer.class, null, "sourceVid", vid).forEach(c -> reportIds.add(c.getReportId()));
                gr.getMultipleByAttribute(MonitoringReportObject.class, null, "sourceVid", vid).forEach(o -> reportIds.add(o.getReportId()));
            }
            List<MonitoringReportDto> result = new ArrayList<>();
            for (Long id : reportIds) {
                result.add(toDto(gr.get(MonitoringReport.class, id)));
            }
            return result;
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    private MonitoringReportDto toDto(MonitoringReport report) {
        // Besides the report row, makes four lookups by reportId: the schedule, containers,
        // objects and excluded vids.
        Long reportId = report.getId();
        MonitoringReportScheduleProperties schedule = gr.getSingleByAttribute(MonitoringReportScheduleProperties.class, null, "reportId", reportId);
        // Containers and objects are sorted by ascending position. An object's parent vid is null
        // when it has no source parent. Enum fields become their names, or null, and the schedule
        // DTO is null when the report has no schedule row.
        return new MonitoringReportDto()
                .setVid(InventoryTypeService.toVid(report))
                .setName(report.getName())
                .setDescription(report.getDescription())
                .setHvType(ApiConstants.HvType.VMWARE)
                .setType(report.getType() == null ? null : report.getType().name())
                .setContainers(gr.getMultipleByAttribute(MonitoringReportContainer.class, Restriction.asc("position"), "reportId", reportId).stream()
                        .map(c -> new MonitoringReportContainerDto().setSourceVid(c.getSourceVid()).setPosition(c.getPosition()))
                        .toArray(MonitoringReportContainerDto[]::new))
                .setObjects(gr.getMultipleByAttribute(MonitoringReportObject.class, Restriction.asc("position"), "reportId", reportId).stream()
                        .map(o -> new MonitoringReportObjectDto().setSourceVid(o.getSourceVid()).setPosition(o.getPosition())
                                .setParentContainerSourceVid(o.getSourceParent() == null ? null : o.getSourceParent().getSourceVid()))
                        .toArray(MonitoringReportObjectDto[]::new))
                .setExcludedVid(gr.getMultipleByAttribute(MonitoringReportExcludedVid.class, null, "reportId", reportId).stream()
                        .map(MonitoringReportExcludedVid::getExcludedVid).toArray(String[]::new))
                .setIsSentMail(report.getIsSentMail())
                .setEmailAddress(report.getEmailAddress())
                .setGroupId(report.getGroupId())
                .setDateType(report.getDateType() == null ? null : report.getDateType().name())
                .setFromDate(report.getFromDate())
                .setToDate(report.getToDate())
                .setSchedule(schedule == null ? null : new MonitoringReportScheduleDto()
                        .setEnabled(schedule.getEnabled())
                        .setType(DtoHelperService.convertTo(ApiConstants.ScheduleType.class, schedule.getType()))
                        .setEvery(schedule.getEvery())
                        .setStartTime(schedule.getStartTime())
                        .setEndTime(schedule.getEndTime())
                        .setTimezone(schedule.getTimezone())
                        .setTimezoneOffsetMs(schedule.getTimezoneOffsetMs())
                        .setOn(schedule.getOn()));
    }

    // *****************************************************************************************************************
    // collected rows, summaries and documents
    // *****************************************************************************************************************

    @Override
    public void collectData(Long reportId) throws MonitoringReportServiceIntegrationException {
        try {
            // Gathering a report's rows is left to the collect operation, which takes the numeric
            // report id, not a vid.
            vmwareMonitoringReportDataCollectOperation.collect(reportId);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public CreateReportResponse createReport(CreateMonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // The document creation response is returned as the operation gives it.
            return vmwareMonitoringPdfHtmlDataCollectorOperation.create(request);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public void sendMailCreatedReport(Long reportId) throws MonitoringReportServiceIntegrationException {
        try {
            // Mailing an already created report is left to the email operation, keyed by report
            // id.
            vmwareMonitoringEmailReportOperation.run(reportId);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * The totals of the report in the form its type shows them: counts for the infrastructure, licences and machines
     * for protection, capacity for datastores, and the subject item for a host or machine report.
     */
    @Override
    @Transactional(readOnly = true)
    public MonitoringReportSummaryDto getReportSummary(String reportId) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReport report = vmwareMonitoringReportService.getByVid(reportId);
            // The summary row may be missing; value then gives 0 for every count.
            MonitoringReportSummary summary = gr.getSingleByAttribute(MonitoringReportSummary.class, null, "reportId", report.getId());
            // A report with no type makes the switch throw a NullPointerException, which is
            // wrapped like any other failure.
            switch (report.getType()) {
                case INFRASTRUCTURE:
                    return new MonitoringInfrastructureOverviewSummaryDto().setCountVCenters(value(summary, 1)).setCountDataCenters(value(summary, 2))
                            .setCountClusters(value(summary, 3)).setCountHosts(value(summary, 4)).setCountVms(value(summary, 5));
                case PROTECTION:
                    // The socket licence flag is true only when the fifth value rounds to exactly
                    // 1. For example, 1.4 gives true and 2.0 gives false.
                    return new MonitoringProtectionReportSummaryDto().setUsedLicenses(value(summary, 1)).setAvailableLicenses(value(summary, 2))
                            .setProtectedVms(value(summary, 3)).setUnprotectedVms(value(summary, 4)).setSocketLicense(value(summary, 5) == 1);
                case DATASTORE:
                    return new MonitoringDatastoreCapacitySummaryDto().setCountDatastores(value(summary, 1)).setCapacity(value(summary, 2))
                            .setCountVms(value(summary, 3));
                case HOST:
                    // Host and machine reports read live inventory data for the subject instead of
                    // the summary row. A subject that is not found gives an empty DTO.
                    EsxHost host = (EsxHost) InventoryUtils.get(gr, getSubjectVid(report));
                    return host == null ? new MonitoringHostPerformanceSummaryDto() : new MonitoringHostPerformanceSummaryDto()
                            .setHostName(host.getName()).setSocketCount(host.getSocketCount()).setCoreCount(host.getCoreCount())
                            .setMemorySize(host.getMemorySize()).setCountVms(virtualMachineService.countByEsxHost(host, false).getOne());
                case VM:
                    VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, getSubjectVid(report));
                    // A machine with no host gives a null host name; its other fields are still
                    // filled in.
                    return vm == null ? new MonitoringVmPerformanceSummaryDto() : new MonitoringVmPerformanceSummaryDto()
                            .setVmName(vm.getName()).setHostName(vm.getHost() == null ? null : vm.getHost().getName())
                            .setCoreCount(vm.getCoreCount()).setMemorySize(vm.getMemorySize()).setCapacityKb(vm.getCapacityKb());
                default:
                    // Other report types get a plain summary DTO with nothing set.
                    return new MonitoringReportSummaryDto();
            }
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    private static long value(MonitoringReportSummary summary, int index) {
        // Index 1 to 4 selects value1 to value4, and any other index selects value5.
        Double value = summary == null ? null : index == 1 ? summary.getValue1() : index == 2 ? summary.getValue2()
                : index == 3 ? summary.getValue3() : index == 4 ? summary.getValue4() : summary.getValue5();
        // A null value or a missing summary gives 0. Otherwise Math.round applies, so 2.5 becomes
        // 3 and 2.49 becomes 2.
        return value == null ? 0 : Math.round(value);
    }

    @Override
    public MonitoringReportSettingDto getReportSetting(String reportId, DateTimeZone timeZone) throws MonitoringReportServiceIntegrationException {
        try {
            MonitoringReport report = vmwareMonitoringReportService.getByVid(reportId);
            // The added time is shown in the caller's zone. The instant itself is unchanged, and
            // null stays null.
            return new MonitoringReportSettingDto().setAdded(report.getAdded() == null ? null : report.getAdded().withZone(timeZone));
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringReportVCenterServerResponse getMonitoringReportVCenterServers(MonitoringReportRequest request)
            throws MonitoringReportServiceIntegrationException {
        try {
            List<MonitoringReportVCenterServerDto> items = new ArrayList<>();
            // Each stored vCenter row maps to one DTO. Memory and capacity are given both as
            // numbers and as pretty byte strings.
            for (MonitoringReportInfrastructureVCenter vc : vmwareMonitoringReportService.getReportInfrastructureVCenter(reportId(request))) {
                items.add(new MonitoringReportVCenterServerDto().setName(vc.getName()).setCountDataCenters(vc.getCountDataCenters())
                        .setCountClusters(vc.getCountClusters()).setCountHosts(vc.getCountHosts()).setCountVms(vc.getCountVms())
                        .setCpuGHz(vc.getCpuGHz()).setMemoryGB(vc.getMemoryGB()).setMemoryPrettyBytes(RenderingUtils.prettyBytes(vc.getMemoryGB()))
                        .setCapacityTB(vc.getCapacityTB()).setCapacityPrettyBytes(RenderingUtils.prettyBytes(vc.getCapacityTB())));
            }
            return new MonitoringReportVCenterServerResponse(items, items.size());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringReportHostAllocationResponse getMonitoringReportInfrastructureHosts(MonitoringReportRequest request)
            throws MonitoringReportServiceIntegrationException {
        try {
            List<MonitoringReportHostAllocationDto> items = new ArrayList<>();
            for (MonitoringReportInfrastructureHost host : vmwareMonitoringReportService.getReportInfrastructureHost(reportId(request))) {
                // One DTO for each row of the report's stored infrastructure host table, in the
                // order the service returns them.
                items.add(new MonitoringReportHostAllocationDto().setVcName(host.getVcName()).setHostName(host.getName())
                        .setCores(host.getCpuCores()).setCountVms(host.getCountVms()).setCountCpus(host.getCountCpus())
                        .setCpuPerVms(host.getCpuPerVMs()).setCpuPerCores(host.getCpuPerCores()));
            }
            return new MonitoringReportHostAllocationResponse(items, items.size());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringReportHostAllocationResponse getMonitoringProtectionReportHosts(MonitoringReportRequest request)
            throws MonitoringReportServiceIntegrationException {
        try {
            List<MonitoringReportHostAllocationDto> items = new ArrayList<>();
            for (MonitoringReportProtectionHost host : vmwareMonitoringReportService.getReportProtectionHost(reportId(request))) {
                // One DTO for each stored protection row, carrying the host and machine names.
                items.add(new MonitoringReportHostAllocationDto().setHostName(host.getHostName()).setVmName(host.getVmName())
                        .setLicense(host.getLicensed()).setInvolveBackupJob(host.getLicensed()));
            }
            return new MonitoringReportHostAllocationResponse(items, items.size());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public MonitoringReportDatastoreResponse getMonitoringDatastores(MonitoringReportRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            List<MonitoringReportDatastoreDto> items = new ArrayList<>();
            for (MonitoringReportDatastoreCapacity ds : vmwareMonitoringReportService.getReportDatastoreCapacity(reportId(request))) {
                // Used space is worked out here: capacity 500 with 120 free gives 380, which is
                // also rendered with DATA_SIZE.GB.
                long used = ds.getCapacity() - ds.getFreeSpace();
                items.add(new MonitoringReportDatastoreDto().setDatastoreName(ds.getDatastoreName())
                        .setCapacityPrettyBytes(RenderingUtils.prettyBytes(null, ds.getCapacity(), DATA_SIZE.GB))
                        .setFreeSpacePrettyBytes(RenderingUtils.prettyBytes(null, ds.getFreeSpace(), DATA_SIZE.GB))
                        .setPercentUsedSpace(ds.getUsedSpace()).setUsedSpace(used)
                        .setUsedSpacePrettyBytes(RenderingUtils.prettyBytes(null, used, DATA_SIZE.GB))
                        .setCountVms(ds.getCountVms()));
            }
            return new MonitoringReportDatastoreResponse(items, items.size());
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    private Long reportId(MonitoringReportRequest request) throws Exception {
        // Turns the request's report vid into the numeric id that the stored tables are keyed by.
        return vmwareMonitoringReportService.getByVid(request.getReportVid()).getId();
    }

    /**
     * Removes what was collected for the reports; their definitions stay.
     */
    @Override
    public void deleteReportData(List<Long> reportIds) throws MonitoringReportServiceIntegrationException {
        try {
            // All listed reports are cleared within one write, and an empty list does nothing.
            gr.write(() -> {
                for (Long reportId : reportIds) {
                    // Only the collected tables are cleared: summary, vCenter, host, protection
                    // host and datastore capacity rows. Containers, objects, excluded vids and the
                    // schedule stay.
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportSummary.class, null, "reportId", reportId));
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportInfrastructureVCenter.class, null, "reportId", reportId));
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportInfrastructureHost.class, null, "reportId", reportId));
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportProtectionHost.class, null, "reportId", reportId));
                    gr.remove(gr.getMultipleByAttribute(MonitoringReportDatastoreCapacity.class, null, "reportId", reportId));
                }
            });
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    // *****************************************************************************************************************
    // the items reported on and their charts
    // *****************************************************************************************************************

    /**
     * The item a host or machine report is about: its reported host, or its reported machine.
     */
    private String getSubjectVid(MonitoringReport report) {
        // For a host report the subject is the one container marked monitored, or null when there
        // is none.
        if (MonitoringReport.REPORT_TYPE.HOST == report.getType()) {
            MonitoringReportContainer container = gr.getSingleByAttribute(MonitoringReportContainer.class, null,
                    "reportId", report.getId(), "isMonitored", true);
            return container == null ? null : container.getSourceVid();
        }
        // Every other type, machine reports included, takes the object with the lowest position,
        // or null when the report has no objects.
        List<MonitoringReportObject> objects = gr.getMultipleByAttribute(MonitoringReportObject.class, Restriction.asc("position"),
                "reportId", report.getId());
        return objects.isEmpty() ? null : objects.get(0).getSourceVid();
    }

    private String getSubjectVid(String reportVid) throws Exception {
        // Resolves the report and its subject inside gr.readAndReturn. The closure's generic
        // result is cast unchecked to the String this method returns.
        return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) getSubjectVid(vmwareMonitoringReportService.getByVid(reportVid));
            }
        });
    }

    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String reportId, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType)
            throws MonitoringReportServiceIntegrationException {
        // The five-argument form shares the limited path, passing limitPoints of 0.
        return getMonitoringLineChartDto(reportId, fromDate, toDate, dataPointType, counterType, 0);
    }

    @Override
    public MonitoringLineChartResponse getMonitoringLineChartDto(String reportId, DateTime fromDate, DateTime toDate,
            MonitoringCollectedData.DATA_POINT_TYPE dataPointType, MonitoringCollectedData.COUNTER_TYPE counterType, int limitPoints)
            throws MonitoringReportServiceIntegrationException {
        try {
            // The report is reduced to its subject vid, and the metric service is asked about that
            // single item. A report with no subject passes a null vid.
            return vmwareMonitoringServiceIntegration.getMonitoringLineChartDto(getSubjectVid(reportId), fromDate, toDate, dataPointType,
                    counterType, limitPoints);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public int getMonitoringCollectedDataCount(String reportId, DateTime fromDate, DateTime toDate, MonitoringCollectedData.DATA_POINT_TYPE ataPointType,
            MonitoringCollectedData.COUNTER_TYPE counterType) throws MonitoringReportServiceIntegrationException {
        try {
            // Counts are asked for the subject item in the same way as the chart.
            return vmwareMonitoringServiceIntegration.getMonitoringCollectedDataCount(getSubjectVid(reportId), fromDate, toDate, ataPointType,
                    counterType);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public List<DateTime> collectValidDates(CollectValidDatesRequest request) throws MonitoringReportServiceIntegrationException {
        try {
            // The report request is copied into the metric service's own request type. The counter
            // type is mapped by enum name, so a name with no match there throws
            // IllegalArgumentException and a null counter type throws NullPointerException; both
            // are wrapped.
            return vmwareMonitoringServiceIntegration.collectValidDates(
                    new com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest()
                            .setVid(getSubjectVid(request.getVid()))
                            .setHvType(CommonConstants.HvType.VMWARE)
                            .setFromDate(request.getFromDate())
                            .setToDate(request.getToDate())
                            .setCounterType(com.company.product.services.monitoring.metric.core.call.CollectValidDatesRequest.COUNTER_TYPE
                                    .valueOf(request.getCounterType().name())));
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    /**
     * The items the reports cover: the reported hosts and vCenters, and the reported machines and datastores.
     */
    @Override
    public List<String> getMonitoringReportItemVids() throws MonitoringReportServiceIntegrationException {
        try {
            Set<String> vids = new LinkedHashSet<>();
            // Containers count only when marked monitored, objects always. The set puts containers
            // first and drops repeats across reports.
            gr.getMultipleByAttribute(MonitoringReportContainer.class, null, "isMonitored", true).forEach(c -> vids.add(c.getSourceVid()));
            gr.getAll(MonitoringReportObject.class).forEach(o -> vids.add(o.getSourceVid()));
            return new ArrayList<>(vids);
        } catch (Throwable t) {
            throw new MonitoringReportServiceIntegrationException(t);
        }
    }

    @Override
    public boolean isReportItem(String itemVid) throws MonitoringReportServiceIntegrationException {
        // Not wrapped again, because the call already throws the integration exception. The whole
        // list is rebuilt on every call.
        return getMonitoringReportItemVids().contains(itemVid);
    }

    /**
     * The reported hosts and machines, which are what the monitoring licence counts.
     */
    @Override
    public List<String> getLicensedItemVids() throws MonitoringReportServiceIntegrationException {
        List<String> result = new ArrayList<>();
        for (String vid : getMonitoringReportItemVids()) {
            // A vid is kept when it is a machine, or when the type name that fromVid gives equals
            // the ESX type name. All other vids are dropped.
            if (InventoryTypeService.isVm(vid) || VmwareConstants.TYPE.VMWARE_ESX.getTypeName().equals(InventoryTypeService.fromVid(vid).getOne())) {
                result.add(vid);
            }
        }
        return result;
    }
}
