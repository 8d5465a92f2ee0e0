/*
 * Turns the per-hypervisor failed-machine map into one CSV table. collectData builds a header row
 * and a first summary row of failure counts, then lays each hypervisor's item and sub-item rows
 * side by side, shifting each block right past all earlier columns with leading nulls. It removes
 * the VCLOUD entry from the caller's map and places it last. collectInternal then fits every row
 * to the full header width with toCsvRow and puts the headers first.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

@Service
public class FailedProtectedMachineReportCsvDataCollector implements FailedProtectedMachineReportDataCollector {

	@Override
	public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
		return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
	}

	@Override
	public SourceDataDto collectData(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm) throws ReportingServiceException {
		try {
			return collectInternal(mapHvTypeFailedVm);
		} catch (Throwable t) {
			throw new ReportingServiceException(t);
		}
	}

	private ReportCsvSourceDataDto collectInternal(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm) throws ReportingServiceException {
		ImmutablePair<String[], List<ImmutablePair<Integer, List<String[]>>>> dataToExport = collectData(mapHvTypeFailedVm);
		String[] headers = dataToExport.getOne();
		List<ImmutablePair<Integer, List<String[]>>> values = dataToExport.getTwo();
		List<String[]> records = new ArrayList<>();

		// collectData returns a single group whose column count equals the header length, so
		// offset is 0 for every row; further groups would be placed to the right of earlier ones.
		int offset = 0;
		for (ImmutablePair<Integer, List<String[]>> columnCountAndRows : values) {
			List<String[]> toCsvRows = columnCountAndRows.getTwo();
			for (String[] row : toCsvRows) {
				String[] csvRow = toCsvRow(row, headers.length, offset);
				records.add(csvRow);
			}

			offset += columnCountAndRows.getOne();
		}

		// prepend headers to records
		records.add(0, headers);
		return new ReportCsvSourceDataDto(records);
	}

	private ImmutablePair<String[], List<ImmutablePair<Integer/*number of columns in corresponding rows*/, List<String[]>>>> collectData(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm) throws ReportingServiceException {
		try {
			// Grows left to right as each block's headers are appended, and stays empty until the
			// first non-vCloud block; this is why later code falls back to headerSummary when its
			// length is 0.
			String[] hearders = new String[0];
			ReportCsvSourceDataDto dto = new ReportCsvSourceDataDto(new ArrayList<>());
			List<ImmutablePair<Integer, List<String[]>>> records = new ArrayList<>();

			// Removing VCLOUD changes the caller's map so the loops below skip it; the VM and vApp
			// info are handled after all other types.
			CollectProtectionCoverageInfoResponse infoVcloundResp = mapHvTypeFailedVm.get(CommonConstants.HvType.VCLOUD);
			if (infoVcloundResp != null) {
				mapHvTypeFailedVm.remove(CommonConstants.HvType.VCLOUD);
			}
			ProtectionInfoDto vmItems = infoVcloundResp != null ? infoVcloundResp.getProtectedItemsInfo() : null;
			ProtectionInfoDto vAppItems = infoVcloundResp != null ? infoVcloundResp.getProtectedParentItemsInfo() : null;

			// One count per list in headerSummary order: item counts are always added, sub-item
			// counts only when non-empty; for example, 4 failed items and 2 sub items plus vCloud
			// VM info with 3 rows gives [4, 2, 3].
			List<String> summary = new ArrayList<>();
			String[] headerSummary = new String[]{};
			for (CollectProtectionCoverageInfoResponse response : mapHvTypeFailedVm.values()) {
				// 失败虚拟机计数与相关注解
				final String failedItemsCount = String.valueOf(response.getProtectedItemsInfo().getRows().size());
				if (failedItemsCount != null) {
					String titleSuffix = response.getTitleSuffix();
					headerSummary = ArrayUtils.add(headerSummary, Lang.get("service.reporting.failed.pc.protected", titleSuffix));
					summary.add(failedItemsCount);
				}

				if (response.getProtectedSubItemsInfo() != null && !response.getProtectedSubItemsInfo().getRows().isEmpty()) {
					// 失败子类型计数与相关注解
					final String failedSubItemsCount = String.valueOf(response.getProtectedSubItemsInfo().getRows().size());
					String subTypeTitleSuffix = response.getSubTypeTitleSuffix();
					headerSummary = ArrayUtils.add(headerSummary, Lang.get("service.reporting.failed.pc.protected", subTypeTitleSuffix));
					summary.add(failedSubItemsCount);
				}
			}

			// 统计虚拟机
			if (vmItems != null) {
				String titleSuffix = infoVcloundResp.getTitleSuffix();
				headerSummary = ArrayUtils.add(headerSummary, Lang.get("service.reporting.failed.pc.protected", titleSuffix));
				summary.add(String.valueOf(infoVcloundResp.getProtectedItemsInfo().getRows().size()));
			}

			// 统计vApp
			if (vAppItems != null) {
				final String failedItemVAppsCnt = String.valueOf(infoVcloundResp.getProtectedParentItemsInfo().getRows().size());
				String titleParentSuffix = infoVcloundResp.getParentTitleSuffix();
				headerSummary = ArrayUtils.add(headerSummary, Lang.get("service.reporting.failed.pc.protected", titleParentSuffix));
				summary.add(failedItemVAppsCnt);
			}

			// The trailing null is the tail value that toCsvRow moves to the last column, matching
			// the null that addLastEmptyCol appends to item rows.
			summary.add(null);
			String[] vms = summary.toArray(new String[summary.size()]);
			dto.getRows().add(vms);

			for (CollectProtectionCoverageInfoResponse r : mapHvTypeFailedVm.values()) {
				List<String[]> row = new ArrayList<>();
				// Each block starts after all columns so far; with 2 summary headers and item
				// headers [H1, H2, H3], the row [a, b, c] becomes [null, null, a, b, c, null].
				String[] lastHearders = hearders.length == 0 ? Arrays.copyOf(headerSummary, headerSummary.length) : Arrays.copyOf(hearders, hearders.length);
				hearders = ArrayUtils.addAll(lastHearders, r.getProtectedItemsInfo().getHeaders());
				List<String[]> rowTmp = addLastEmptyCol(r.getProtectedItemsInfo().getRows());
				row.addAll(addEmptyCol(rowTmp, lastHearders.length));

				if (r.getProtectedSubItemsInfo() != null && !r.getProtectedSubItemsInfo().getRows().isEmpty()) {
					// Sub-item rows start right after this response's item headers.
					int hearderLength = hearders.length;
					List<String[]> rowSubTypeTmp = addLastEmptyCol(r.getProtectedSubItemsInfo().getRows());
					hearders = ArrayUtils.addAll(hearders, r.getProtectedSubItemsInfo().getHeaders());
					row.addAll(addEmptyCol(rowSubTypeTmp, hearderLength));
				}

				dto.getRows().addAll(row);
			}

			if (infoVcloundResp != null) {
				String[] preHeaders = hearders.length == 0 ? Arrays.copyOf(headerSummary, headerSummary.length) : Arrays.copyOf(hearders, hearders.length);
				// The condition reduces to vmItems != null, so VM headers are used whenever VM
				// info exists, and vApp headers only when it does not.
				if ((vmItems != null && vAppItems != null) || (vmItems != null && vAppItems == null)) {
					hearders = ArrayUtils.addAll(preHeaders, infoVcloundResp.getProtectedItemsInfo().getHeaders());
				} else if (vAppItems != null && vmItems == null) {
					hearders = ArrayUtils.addAll(preHeaders, infoVcloundResp.getProtectedParentItemsInfo().getHeaders());
				}
				List<String[]> row = new ArrayList<>();
				if (vmItems != null && vAppItems != null) {
					row.addAll(addEmptyCol(infoVcloundResp.getProtectedItemsInfo().getRows(), preHeaders.length));
					// With both lists present, vApp rows get one more leading null than VM rows
					// and sit one column further right, while only VM headers are added.
					row.addAll(addEmptyCol(infoVcloundResp.getProtectedParentItemsInfo().getRows(), preHeaders.length + 1));
				} else if (vmItems != null && vAppItems == null) {
					row.addAll(addEmptyCol(infoVcloundResp.getProtectedItemsInfo().getRows(), preHeaders.length));
				} else if (vAppItems != null && vmItems == null) {
					row.addAll(addEmptyCol(infoVcloundResp.getProtectedParentItemsInfo().getRows(), preHeaders.length));
				}

				if(row.size() > 0){
					dto.getRows().addAll(row);
				}
			}

			List<String[]> rows = new ArrayList<>();
			rows.addAll(dto.getRows());
			records.add(new ImmutablePair<>(hearders.length, rows));

			return new ImmutablePair<>(hearders, records);
		} catch (Throwable t) {
			throw new ReportingServiceException(t);
		}
	}

	// 补齐横向offset, 尾部补齐attach column的值
	private String[] toCsvRow(String[] value, int numOfColumn, int offset) {
		String[] csvRow = new String[numOfColumn];
		for (int i = 0; i < numOfColumn; ++i) {
			// Copies all but the last value starting at offset, and puts the last value in the
			// final column; for example, [a, b, c, x] with width 6 and offset 0 gives [a, b, c,
			// null, null, x]. A row one cell wider than the header, such as a rightmost item row
			// with its trailing null, is filled entirely by the first branch, and the trailing
			// null is dropped.
			if (i >= offset && i < (value.length + offset - 1)) {
				csvRow[i] = value[i - offset];
			} else if (i == numOfColumn - 1) { // 尾列
				csvRow[i] = value[value.length - 1];
			}
		}

		return csvRow;
	}

	// make columns align in csv format
	private List<String[]> addEmptyCol(List<String[]> rows, int len) {
		List<String[]> arrRsl = new ArrayList<>();
		for (String[] r : rows) {
			// Each output row is len nulls followed by the row's own cells; for example, len 2 and
			// [a, b] give [null, null, a, b].
			List<String> row = addEmptyVal(len);
			row.addAll(Arrays.asList(r));
			arrRsl.add(row.toArray(new String[row.size()]));
		}

		return arrRsl;
	}

	// make columns align in csv format
	private List<String[]> addLastEmptyCol(List<String[]> rows) {
		List<String[]> arrRsl = new ArrayList<>();
		for (String[] r : rows) {
			// Copies into a new list so the source array is left unchanged; the appended null is
			// the tail value that toCsvRow moves to the last column.
			List<String> row = new ArrayList<>(Arrays.asList(r));
			row.add(null);
			String[] vms = row.toArray(new String[row.size()]);
			arrRsl.add(vms);
		}
		return arrRsl;
	}

	private List<String> addEmptyVal(int len) {
		List<String> arrRsl = new ArrayList<>();
		for (int i = 0; i < len; i++) {
			arrRsl.add(null);
		}
		return arrRsl;
	}
}
