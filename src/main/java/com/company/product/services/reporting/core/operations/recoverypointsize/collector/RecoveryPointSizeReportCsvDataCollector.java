/*
 * Produces CSV source data for the recovery point size report: a header row, one summary row and
 * one row per backup object. The private collectData asks the DAO for a group or a single job,
 * formats dates in the client zone and sizes as readable bytes, and returns the headers with the
 * rows grouped under a column width. collectInternal flattens those groups into fixed-width rows
 * through toCsvRow, shifting each group right by the widths of the groups before it, then puts the
 * header first. Failures are rethrown as ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.RecoveryPointSizeInfoDto;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointSizeInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.ReportingDao;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecoveryPointSizeReportCsvDataCollector implements RecoveryPointSizeReportDataCollector {

    @Autowired
    private ReportingDao reportingDao;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    /**
     * Wraps any Throwable, including unchecked ones from the DAO, in ReportingServiceException.
     */
    @Override
    public SourceDataDto collectData(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate)
            throws ReportingServiceException {
        try {
            return collectInternal(id, type, startDate, finishDate, clientZone);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private ReportCsvSourceDataDto collectInternal(Long id, ResourceConstants.TYPE type, @N DateTime startDate, @N DateTime finishDate, DateTimeZone clientZone) throws ReportingServiceException {
        // Resolves to the private overload, which takes the dates before the zone; the public one
        // takes the zone first.
        ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectData(id, type, startDate, finishDate, clientZone);

        String[] headers = dataToExport.getOne();
        List<ImmutablePair<Integer, List<String[]>>> values = dataToExport.getTwo();

        List<String[]> records = new ArrayList<>();
        // Column where the current group starts; it grows by each group's declared width, so with
        // the single 8-wide group built below, every row is placed with offset 0.
        int offset = 0;
        for (ImmutablePair<Integer, List<String[]>> columnCountAndRows : values) {
            List<String[]> toCsvRows = columnCountAndRows.getTwo();
            for (String[] row : toCsvRows) {
                String[] csvRow = toCsvRow(row, headers.length, offset);
                records.add(csvRow);
            }
            offset += columnCountAndRows.getOne();
        }

        // Inserted after flattening, so the header row never passes through toCsvRow.
        records.add(0, headers);

        return new ReportCsvSourceDataDto(records);
    }

    private ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> collectData(Long id, ResourceConstants.TYPE type, @N DateTime startDate, @N DateTime finishDate, DateTimeZone clientZone)
            throws ReportingServiceException {
        try {
            RecoveryPointSizeReportDataResponse dataResponse;
            // GROUP asks for all jobs of the group, JOB for one job; any other type, including
            // null, throws FeatureNotSupportedException.
            if (ResourceConstants.TYPE.GROUP == type) {
                dataResponse = reportingDao.getInfoReportForJobs(id, startDate, finishDate);
            } else if (ResourceConstants.TYPE.JOB == type) {
                dataResponse = reportingDao.getInfoReportForJob(id, startDate, finishDate);
            } else {
                throw new FeatureNotSupportedException("unsupported type: " + type);
            }

            int countPoints = dataResponse.getTotalPoints();
            Long totalSize = dataResponse.getTotalSize();

            // A null total prints as the not-available text rather than failing in prettyBytes.
            String totalSizeBo = totalSize != null ? RenderingUtils.prettyBytes(totalSize) : Lang
                    .get("common.na");

            String dateLong3Format = CommonConstants.LONG_DATE_FORMAT.DATELONG3.getValue();

            // A missing bound prints as the localized not-available text; a present one is shifted
            // to the client zone before formatting.
            String startTime = startDate != null ? RenderingUtils.prettyDate(startDate.withZone(clientZone), dateLong3Format) : Lang
                    .get("common.na");
            String endTime = finishDate != null ? RenderingUtils.prettyDate(finishDate.withZone(clientZone), dateLong3Format) : Lang
                    .get("common.na");

            List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();

            // Eight columns: the first four hold the period summary and the last four the per
            // backup object details. The row arrays below must keep this width and order.
            String[] headers = new String[]{
                    Lang.get("service.reporting.recovery.point.size.header.start.date"),
                    Lang.get("service.reporting.recovery.point.size.header.end.date"),
                    Lang.get("service.reporting.recovery.point.size.header.points.total"),
                    Lang.get("service.reporting.recovery.point.size.header.size.total"),
                    Lang.get("service.reporting.recovery.point.size.header.jobname"),
                    Lang.get("service.reporting.recovery.point.size.header.vmName"),
                    Lang.get("service.reporting.recovery.point.size.header.points"),
                    Lang.get("service.reporting.recovery.point.size.header.totalSize")
            };

            RecoveryPointSizeInfoDto recoveryPointSizeInfoDto = new RecoveryPointSizeInfoDto(headers, new ArrayList<String[]>());

            // The summary fills only the first four columns; the detail columns are null and the
            // last cell is an empty string.
            String[] spInfoTotal = new String[]{
                    startTime, endTime, String.valueOf(countPoints), totalSizeBo, null, null, null, ""
            };
            recoveryPointSizeInfoDto.getRows().add(spInfoTotal);

            for (ReportRecoveryPointSizeInfoDto.BackupObjectInfoDto r : dataResponse.getBackupObjectInfoDtoList()) {

                // Summary columns stay null, so the totals appear once, on the first data row.
                String[] spInfo = new String[]{
                        null, null, null, null, r.getJobName(), r.getBackupName(), String.valueOf(r.getPoints()),
                        r.getTotalSizeStr()
                };
                recoveryPointSizeInfoDto.getRows().add(spInfo);
            }

            // Copied into a fresh list, so the pair does not share the DTO's list.
            List<String[]> rows = new ArrayList<>(recoveryPointSizeInfoDto.getRows());
            // 8 is this group's width and equals headers.length; collectInternal adds it to the
            // offset after this group.
            records.add(new ImmutablePair<Integer, List<String[]>>(8, rows));

            return new ImmutablePair<>(headers, records);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Places value into a row of numOfColumn cells starting at offset, except that the value's
     * last element always goes into the last column; uncovered cells stay null. With numOfColumn
     * 8, offset 2 and a three-element value, columns 0 and 1 are null, 2 and 3 get value[0] and
     * value[1], 4 to 6 are null and 7 gets value[2]. With offset 0 and an eight-element value, as
     * built here, the result equals the input. value must hold at least one element.
     */
    private String[] toCsvRow(String[] value, int numOfColumn, int offset) {
        String[] csvRow = new String[numOfColumn];
        for (int i = 0; i < numOfColumn; i++) {
            if (i < offset || i >= value.length + offset - 1) {
                if (i == numOfColumn - 1) {
                    csvRow[i] = value[value.length - 1];
                }
            } else {
                csvRow[i] = value[i - offset];
            }
        }
        return csvRow;
    }

}
