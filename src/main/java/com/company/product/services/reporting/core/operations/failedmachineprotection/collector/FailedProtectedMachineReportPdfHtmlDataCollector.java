/*
 * Turns failed-protection results for each hypervisor type into the template context for the PDF
 * or HTML failed-machine report. collectData wraps collectInternal, which creates one header that
 * both report DTOs share. It then walks the responses in the map's own iteration order and appends
 * summary rows and detail sections for each non-null item category. Summary rows from all
 * categories go to the main DTO. Detail sections for items and parent items go to the main DTO,
 * and those for sub-items go to the second DTO. Both DTOs go into the context under fixed variable
 * names, together with the template name.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ProtectedHypervisorInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportProtectionCoverageInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FailedProtectedMachineReportPdfHtmlDataCollector implements FailedProtectedMachineReportDataCollector {

    @Autowired
    protected BrandingResolver brandingResolver;


    /**
     * Template name returned alongside the context in ReportPdfHtmlSourceDataDto, so it must match
     * the template that reads the two context variables set below.
     */
    private static final String TEMPLATE_FAILED_MACHINE_PROTECTION = "failed-machine-protection";

    /**
     * Passed as the header's icon position; it is the only value this collector ever sets there.
     */
    private static final int ICON_FOLDER_IN_OPEN_STATE = 32;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        // PDF and HTML are the only output types accepted; any other type, including null, gives
        // false.
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    @Override
    public SourceDataDto collectData(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm)
            throws ReportingServiceException {
        // Any Throwable is wrapped in a new ReportingServiceException, including the
        // ReportingServiceException that collectInternal itself throws.
        try {
            return collectInternal(clientZone, mapHvTypeFailedVm);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }

    }

    private ReportPdfHtmlSourceDataDto collectInternal(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> mapHvTypeFailedVm)
            throws ReportingServiceException {
        try {
            // The timestamp is taken in the client's zone, so the header shows the caller's local
            // time rather than the server's.
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            String reportTimestamp = RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat6());

            // One header instance is set on both DTOs, so the logo set on it near the end also
            // appears in the sub-machine section.
            HeaderInfoDto headerInfo = new HeaderInfoDto()
                    .setIconPos(ICON_FOLDER_IN_OPEN_STATE)
                    .setTimestamp(reportTimestamp)
                    .setLine2(Lang.get("service.reporting.failed.pc.protected.name"));

            ReportProtectionCoverageInfoDto failedProtectionVmInfo = new ReportProtectionCoverageInfoDto()
                    .setHeaderInfo(headerInfo)
                    .setSummaryList(new ArrayList<String[]>())
                    .setDetailList(new ArrayList<ProtectedHypervisorInfoDto>());

            // Only the detail list of this DTO receives entries; its summary list stays empty
            // because sub-item summary rows go to the main list.
            ReportProtectionCoverageInfoDto failedProtectionSubVmInfo = new ReportProtectionCoverageInfoDto()
                    .setHeaderInfo(headerInfo)
                    .setSummaryList(new ArrayList<String[]>())
                    .setDetailList(new ArrayList<ProtectedHypervisorInfoDto>());

            // Example: a response with 4 item rows, no sub-items and 2 parent rows adds summary
            // rows with counts "4" and "2", in that order. It also adds two detail entries to the
            // main DTO, items first.
            for (CollectProtectionCoverageInfoResponse resp : mapHvTypeFailedVm.values()) {
                List<String[]> summaryList = failedProtectionVmInfo.getSummaryList();

                // A null category adds neither a summary row nor a detail section; an empty row
                // list still adds both, with a count of "0".
                if (resp.getProtectedItemsInfo() != null) {
                    int failedItemsCount = resp.getProtectedItemsInfo().getRows().size();
                    String titleSuffix = resp.getTitleSuffix();
                    summaryList.add(new String[]{
                            Lang.get("service.reporting.failed.pc.protected", titleSuffix),
                            String.valueOf(failedItemsCount)});

                    ProtectedHypervisorInfoDto protectedHypervisorInfo = new ProtectedHypervisorInfoDto();
                    failedProtectionVmInfo.getDetailList().add(protectedHypervisorInfo);

                    protectedHypervisorInfo
                            .setProtectedTitle(Lang.get("service.reporting.failed.pc.protected", titleSuffix))
                            .setProtectedItemsInfo(resp.getProtectedItemsInfo())
                            .setNoProtectedTitle(Lang.get("service.reporting.no.failed.pc.protected", titleSuffix));
                }
                // Sub-items use the sub-type title suffix. Their summary row joins the main
                // summary list, but their detail section goes only to the sub-machine DTO.
                if (resp.getProtectedSubItemsInfo() != null) {
                    int failedItemsCount = resp.getProtectedSubItemsInfo().getRows().size();
                    String titleSuffix = resp.getSubTypeTitleSuffix();
                    summaryList.add(new String[]{
                            Lang.get("service.reporting.failed.pc.protected", titleSuffix),
                            String.valueOf(failedItemsCount)});

                    ProtectedHypervisorInfoDto protectedHypervisorInfo = new ProtectedHypervisorInfoDto();
                    failedProtectionSubVmInfo.getDetailList().add(protectedHypervisorInfo);

                    protectedHypervisorInfo
                            .setProtectedTitle(Lang.get("service.reporting.failed.pc.protected", titleSuffix))
                            .setProtectedItemsInfo(resp.getProtectedSubItemsInfo())
                            .setNoProtectedTitle(Lang.get("service.reporting.no.failed.pc.protected", titleSuffix));
                }
                // Parent items are appended to the main detail list after the items section of the
                // same response, so each response's sections stay adjacent.
                if (resp.getProtectedParentItemsInfo() != null) {
                    int failedItemParentCount = resp.getProtectedParentItemsInfo().getRows().size();
                    String parentTitleSuffix = resp.getParentTitleSuffix();
                    summaryList.add(new String[]{
                            Lang.get("service.reporting.failed.pc.protected", parentTitleSuffix),
                            String.valueOf(failedItemParentCount)});

                    ProtectedHypervisorInfoDto protectedHypervisorParentInfo = new ProtectedHypervisorInfoDto();
                    failedProtectionVmInfo.getDetailList().add(protectedHypervisorParentInfo);

                    protectedHypervisorParentInfo
                            .setProtectedTitle(Lang.get("service.reporting.failed.pc.protected", parentTitleSuffix))
                            .setProtectedItemsInfo(resp.getProtectedParentItemsInfo())
                            .setNoProtectedTitle(Lang.get("service.reporting.no.failed.pc.protected", parentTitleSuffix));
                }
            }

            TemplatingContext context = new TemplatingContext();
            // The logo is set after the loop, on the header instance shared by both DTOs.
            failedProtectionVmInfo.getHeaderInfo().setLogo(brandingResolver.getLogoPath());
            context.putVariable("failedMachineProtection", failedProtectionVmInfo);
            context.putVariable("failedSubMachineProtection", failedProtectionSubVmInfo);
            return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_FAILED_MACHINE_PROTECTION);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Turns the configured logo path into a file URL string; for example "/opt/logo.png" becomes
     * "file:/opt/logo.png", and a relative path is first resolved against the working directory.
     */
    protected String getLogoPath() throws MalformedURLException {
        String logoPath = brandingResolver.getSettings().getLogoPath();
        return new File(logoPath).toURI().toURL().toExternalForm();
    }
}
