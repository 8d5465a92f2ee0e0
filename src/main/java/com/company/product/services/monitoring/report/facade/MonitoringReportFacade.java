/*
 * Exposes monitoring report operations as remote API methods guarded by permission annotations.
 * Each method asserts a few required values and copies the incoming DTO fields into a service
 * request object. Along the way it converts API enums such as HvType into service enums with
 * DtoHelperService.convertTo, then calls MonitoringReportService. Exceptions thrown inside a
 * method's try block are wrapped in MonitoringReportManagementException, or
 * MonitoringManagementException for the date picker method, while assertions placed before the try
 * escape unwrapped. createReport also manages the generated files: it removes the HTML target and
 * arranges for the returned file to be deleted after delivery. The settings service is read only
 * to switch off date collection.
 */
package com.company.product.services.monitoring.report.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.monitoring.common.dto.CollectValidDatesRequestDto;
import com.company.product.api.services.monitoring.common.dto.MonitoringLineChartDto;
import com.company.product.api.services.monitoring.metric.MonitoringManagementException;
import com.company.product.api.services.monitoring.metric.dto.CollectChartDataRequestDto;
import com.company.product.api.services.monitoring.report.MonitoringReportManagement;
import com.company.product.api.services.monitoring.report.MonitoringReportManagementException;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDatastoreDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDeleteGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportGroupRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportPdfRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRenameRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportRequestDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSettingDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.monitoring.metric.core.call.CollectReportChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.CollectValidDatesRequest;
import com.company.product.services.monitoring.report.core.call.CreateMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDatastoreResponse;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.EnumUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(MonitoringReportManagement.class)
public class MonitoringReportFacade implements MonitoringReportManagement {

    @Autowired
    private MonitoringReportService monitoringReportService;

    /**
     * Read only by collectDatePickerValidDates, for the monitoring disable switch.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    public void saveGroup(MonitoringReportGroupDto dto) throws MonitoringReportManagementException {
        // The null check sits outside the try block, so its failure reaches the caller as
        // ValidationUtils throws it rather than wrapped in MonitoringReportManagementException;
        // the same holds for the other pre-try assertions below.
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});
        try {
            SaveMonitoringReportGroupRequest request = new SaveMonitoringReportGroupRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()))
                    .setVid(dto.getVid())
                    .setName(dto.getName());
            // Only this request is flagged async before reaching the service; the other requests
            // built in this class leave that flag alone.
            request.setAsync(true);
            monitoringReportService.saveGroup(request);
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    public void deleteGroup(MonitoringReportDeleteGroupDto requestDto) throws MonitoringReportManagementException {
        // Only the vid is asserted; requestDto itself is dereferenced here and must be non-null,
        // and isDeleteReport is passed through as given.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", new Object[]{"groupVid"});
        try {
            MonitoringReportDeleteGroupRequest request = new MonitoringReportDeleteGroupRequest()
                    .setVid(requestDto.getVid())
                    .setIsDeleteReport(requestDto.getIsDeleteReport())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));
            monitoringReportService.deleteGroup(request);
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING")
    public MonitoringReportGroupDto getGroup(String vid, ApiConstants.HvType hvType)
            throws MonitoringReportManagementException {
        try {
            // Here the check is inside the try block, so a null vid comes back wrapped in
            // MonitoringReportManagementException, unlike in saveGroup.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"groupVid"});
            return monitoringReportService.getGroup(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    @PreAuthorize("@MonitoringReportSecurityCheckService.canSave(#dto)")
    public void save(MonitoringReportDto dto) throws MonitoringReportManagementException {
        ValidationUtils.assertNotNull(dto, "common.error.empty.value", new Object[]{"dto"});
        try {
            // Every DTO field is copied as is except hvType, report type and date type, which
            // become service-side enums; fromDate and toDate are passed through whatever dateType
            // is chosen.
            SaveMonitoringReportRequest request = new SaveMonitoringReportRequest()
                    .setVid(dto.getVid())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()))
                    .setType(DtoHelperService.convertTo(MonitoringReport.REPORT_TYPE.class, dto.getType()))
                    .setObjects(dto.getObjects())
                    .setContainers(dto.getContainers())
                    .setExcludedVid(dto.getExcludedVid())
                    .setIsSentMail(dto.getIsSentMail())
                    .setEmailAddress(dto.getEmailAddress())
                    .setGroupId(dto.getGroupId())
                    .setDateType(DtoHelperService.convertTo(MonitoringReport.REPORT_DATE_TYPE.class, dto.getDateType()))
                    .setFromDate(dto.getFromDate())
                    .setToDate(dto.getToDate())
                    .setSchedule(dto.getSchedule());
            monitoringReportService.save(request);
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    public void delete(String vids[], ApiConstants.HvType hvType) throws MonitoringReportManagementException {
        try {
            // Neither the vids array nor hvType is checked here, so empty or null input goes
            // straight to the service and any failure it raises is wrapped.
            monitoringReportService.deleteMonitoringReports(vids, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING")
    public MonitoringReportDto get(String vid, ApiConstants.HvType hvType) throws MonitoringReportManagementException {
        try {
            // The vid check is inside the try, so its failure is wrapped; hvType is converted
            // without a null check.
            ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"reportVid"});
            return monitoringReportService.getMonitoringReport(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING")
    public ListResponse<MonitoringReportDto> list(MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException {
        try {
            // Only the filter, the total-count flag, the search flag and hvType are carried over;
            // the report vid stays unset here, unlike in getMonitoringReportDatastores.
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));
            // The service response already holds the items and the total; they are only repackaged
            // into the API ListResponse.
            MonitoringReportsResponse response = monitoringReportService.listMonitoringReports(request);
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    public void moveToGroup(MonitoringReportGroupRequestDto requestDto) throws MonitoringReportManagementException {
        // requestDto must be non-null; groupVid is not asserted and is passed through as given.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", new Object[]{"reportVid"});
        try {
            MonitoringReportMoveToGroupRequest request = new MonitoringReportMoveToGroupRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                    .setVid(requestDto.getVid())
                    .setGroupVid(requestDto.getGroupVid());
            monitoringReportService.moveToGroup(request);
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING")
    public void rename(MonitoringReportRenameRequestDto requestDto) throws MonitoringReportManagementException {
        // All three required values are asserted before any conversion, so a missing hvType never
        // reaches DtoHelperService.
        ValidationUtils.assertNotNull(requestDto.getVid(), "common.error.empty.value", new Object[]{"reportVid"});
        ValidationUtils.assertNotNull(requestDto.getHvType(), "common.error.empty.value", new Object[]{"hvType"});
        ValidationUtils.assertNotNull(requestDto.getName(), "common.error.empty.value", new Object[]{"reportName"});
        try {
            MonitoringReportRenameRequest request = new MonitoringReportRenameRequest()
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                    .setVid(requestDto.getVid())
                    .setName(requestDto.getName());
            monitoringReportService.rename(request);
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING")
    public MonitoringReportSummaryDto getReportSummary(String vid, ApiConstants.HvType hvType)
            throws MonitoringReportManagementException {
        // hvType is asserted as well as vid, unlike in get and getGroup, before the enum
        // conversion.
        ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"reportVid"});
        ValidationUtils.assertNotNull(hvType, "common.error.empty.value", new Object[]{"hvType"});
        try {
            return monitoringReportService.getReportSummary(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING")
    public MonitoringReportSettingDto getReportSetting(String vid, ApiConstants.HvType hvType)
            throws MonitoringReportManagementException {
        // Same preconditions as getReportSummary: both vid and hvType must be present.
        ValidationUtils.assertNotNull(vid, "common.error.empty.value", new Object[]{"reportVid"});
        ValidationUtils.assertNotNull(hvType, "common.error.empty.value", new Object[]{"hvType"});
        try {
            return monitoringReportService.getReportSetting(vid, DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod(killFile = true, isMasterTenantAllowed = true)
    @Secured("PERMISSION_ACCESS_MONITORING")
    public File createReport(MonitoringReportPdfRequestDto requestDto) throws MonitoringReportManagementException {
        try {
            // A null export type falls back to PDF; otherwise the API enum is matched to
            // OUTPUT_TYPE by constant name, and EnumUtils.getEnum yields null when OUTPUT_TYPE has
            // no constant of that name.
            ReportingConstants.OUTPUT_TYPE outputType = requestDto.getExportType() == null
                    ? ReportingConstants.OUTPUT_TYPE.PDF
                    : EnumUtils.getEnum(ReportingConstants.OUTPUT_TYPE.class, requestDto.getExportType().name());
            // The client's offset to UTC becomes a fixed-offset zone for the report;
            // generateDateTimeZone handles the null case.
            DateTimeZone clientZone = generateDateTimeZone(requestDto.getClientTimeOffsetToUtc());

            // Three date windows are passed, each with its own filter enum and from and to dates,
            // copied as given without validation here.
            CreateMonitoringReportRequest request = new CreateMonitoringReportRequest()
                    .setReportVid(requestDto.getVid())
                    .setClientZone(clientZone)
                    .setOutputType(outputType)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()))
                    .setFilter1(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter1()))
                    .setFromDate1(requestDto.getFromDate1())
                    .setToDate1(requestDto.getToDate1())
                    .setFilter2(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter2()))
                    .setFromDate2(requestDto.getFromDate2())
                    .setToDate2(requestDto.getToDate2())
                    .setFilter3(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, requestDto.getFilter3()))
                    .setFromDate3(requestDto.getFromDate3())
                    .setToDate3(requestDto.getToDate3());

            // The service builds the report files; the returned GeneratedReport holds them keyed
            // by output type.
            CreateReportResponse response = monitoringReportService.createReport(request);
            GeneratedReport report = response.getReport();
            // The file handed back is the one stored under the chosen output type.
            final File outputFile = report.getTargetFiles().get(outputType);
            // The HTML target the PDF is made from is removed right away. deleteQuietly ignores a
            // null file and deletion failures.
            if (outputType != ReportingConstants.OUTPUT_TYPE.HTML) {
                deleteHtmlFile(report);
            }
            // FileResponse is a File subclass, so it meets the File return type. The complete
            // override deletes the output file after delivery unless wasDeleted says it is already
            // gone, and it ignores the success flag.
            return new FileResponse(outputFile) {
                @Override
                public void complete(boolean success, boolean wasDeleted) {
                    if (!wasDeleted) {
                        FileUtils.deleteQuietly(outputFile);
                    }
                }
            };
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    /**
     * Called only for non-HTML exports, which leaves the HTML target in place when it is itself
     * the file to return.
     */
    private void deleteHtmlFile(GeneratedReport report) {
        File file = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
        FileUtils.deleteQuietly(file);
    }

    /**
     * The offset is in milliseconds: 7200000 gives a fixed +02:00 zone and -18000000 gives -05:00.
     * A null offset falls back to the offset that the zone of DatetimeUtils.getCurrentDatetime()
     * has at the present instant, since Joda reads a null instant as now. Joda rejects offsets
     * outside plus or minus 23:59:59.999 with IllegalArgumentException, which createReport wraps.
     */
    private DateTimeZone generateDateTimeZone(@N Integer clientTimeOffsetToUtc) {
        clientTimeOffsetToUtc = clientTimeOffsetToUtc == null
                ? DatetimeUtils.getCurrentDatetime().getZone().getOffset(null)
                : clientTimeOffsetToUtc;
        return DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING")
    public MonitoringLineChartDto getLineChartData(CollectChartDataRequestDto request)
            throws MonitoringReportManagementException {
        try {
            // The DTO is converted by convertToCollectChartDataRequest, and the four response
            // fields are copied one-to-one into the API chart DTO.
            MonitoringLineChartResponse response = monitoringReportService.getLineChartData(
                    convertToCollectChartDataRequest(request));
            return new MonitoringLineChartDto()
                    .setValues(response.getValues())
                    .setValue1s(response.getValue1s())
                    .setDateTimes(response.getDateTimes())
                    .setNotEnoughData(response.isNotEnoughData());
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING")
    public ListResponse<MonitoringReportDatastoreDto> getMonitoringReportDatastores(
            MonitoringReportRequestDto requestDto) throws MonitoringReportManagementException {
        try {
            // Built like the request in list, with the report vid added.
            MonitoringReportRequest request = new MonitoringReportRequest()
                    .setFilter(requestDto.getFilter())
                    .setLoadTotalCount(requestDto.isLoadTotalCount())
                    .setSearchByFilter(requestDto.isSearchByFilter())
                    .setReportVid(requestDto.getReportVid())
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, requestDto.getHvType()));
            MonitoringReportDatastoreResponse response = monitoringReportService.getMonitoringDatastores(request);
            return new ListResponse<>(response.getItems(), response.getTotal());
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING")
    public List<MonitoringReportDto> checkExist(String[] sourceVids, ApiConstants.HvType hvType)
            throws MonitoringReportManagementException {
        try {
            // sourceVids and hvType are passed through unchecked, and the service's list is
            // returned directly.
            MonitoringCheckExistedReportRequest request = new MonitoringCheckExistedReportRequest()
                    .setSourceVids(sourceVids)
                    .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, hvType));
            return monitoringReportService.checkExistReports(request);
        } catch (Exception ex) {
            throw new MonitoringReportManagementException(ex);
        }
    }

    private CollectReportChartDataRequest convertToCollectChartDataRequest(CollectChartDataRequestDto request) {
        // The date filter is converted into the VMware monitoring filter enum and the counter type
        // into MonitoringCollectedData.COUNTER_TYPE, whatever hvType the request carries.
        return new CollectReportChartDataRequest()
                .setVid(request.getVid())
                .setCounterType(DtoHelperService.convertTo(MonitoringCollectedData.COUNTER_TYPE.class, request.getCounterType()))
                .setFilter(DtoHelperService.convertTo(VmwareMntConstants.MONITORING_DATE_FILTER.class, request.getFilter()))
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                .setFromDate(request.getFromDate())
                .setToDate(request.getToDate());
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_MONITORING")
    @Licensed(property = LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value = true)
    public List<DateTime> collectDatePickerValidDates(CollectValidDatesRequestDto requestDto)
            throws MonitoringManagementException {
        try {
            // When the system.monitoring.service.disable setting is true, an empty list is
            // returned before any validation, so missing dates go unreported then; an absent
            // setting counts as false.
            if (settingsService.getBooleanValue("system.monitoring.service.disable", false)) {
                return Collections.emptyList();
            }
            // These assertions sit inside the try, so a missing date comes back wrapped in
            // MonitoringManagementException, as does any Throwable from the service.
            ValidationUtils.assertNotNull(requestDto.getFromDate(), "common.error.empty.value", new Object[]{"startDate"});
            ValidationUtils.assertNotNull(requestDto.getToDate(), "common.error.empty.value", new Object[]{"finishDate"});

            // The vid and counter type are not asserted; the converted request goes to the service
            // as is.
            return monitoringReportService.collectDatePickerValidDates(convertToCollectValidDatesRequest(requestDto));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    private CollectValidDatesRequest convertToCollectValidDatesRequest(CollectValidDatesRequestDto request) {
        // Same mapping as convertToCollectChartDataRequest, except that the counter type converts
        // to CollectValidDatesRequest.COUNTER_TYPE and no date filter is carried.
        return new CollectValidDatesRequest()
                .setVid(request.getVid())
                .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, request.getHvType()))
                .setCounterType(DtoHelperService.convertTo(CollectValidDatesRequest.COUNTER_TYPE.class, request.getCounterType()))
                .setFromDate(request.getFromDate())
                .setToDate(request.getToDate());
    }

}
