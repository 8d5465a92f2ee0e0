/*
 * Renders the protection coverage template from a report DTO placed in a templating context, then
 * checks the produced HTML. The DTO carries a header, summary rows and one detail block. Its
 * protected list has a row and its unprotected list is empty, so the test shows which of each
 * list's two titles the template picks and that cell text is HTML-escaped.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ProtectedHypervisorInfoDto;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportProtectionCoverageInfoDto;
import com.company.product.services.util.templating.TemplateEngineService;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProtectionCoverageTemplateTest {

    @Test
    public void rendersTheSummaryAndTheProtectedItemsAndSaysWhenNoneIsUnprotected() {
        List<String[]> summary = new ArrayList<>();
        summary.add(new String[]{"Protected VMs", "1"});
        summary.add(new String[]{"Unprotected VMs", "0"});
        List<String[]> protectedRows = new ArrayList<>();
        // The ampersand checks that row values are escaped; it is expected below as &amp;.
        protectedRows.add(new String[]{"web-01", "Nightly & weekly"});
        // Each list has one title for when it has rows and another for when it is empty. With one
        // protected row and no unprotected rows, "All VMs are protected" should appear and "No
        // protected VMs" should not.
        ReportProtectionCoverageInfoDto info = new ReportProtectionCoverageInfoDto()
                .setHeaderInfo(new HeaderInfoDto().setTimestamp("2024-01-02 10:00").setLine2("Protection coverage"))
                .setSummaryList(summary)
                .setDetailList(CollectionUtils.arl(new ProtectedHypervisorInfoDto()
                        .setProtectedTitle("Protected VMs")
                        .setNoProtectedTitle("No protected VMs")
                        .setProtectedItemsInfo(new ProtectionInfoDto(new String[]{"VM", "Job"},
                                protectedRows))
                        .setUnprotectedTitle("Unprotected VMs")
                        .setNoUnprotectedTitle("All VMs are protected")
                        .setUnprotectedItemsInfo(new ProtectionInfoDto(new String[]{"VM"}, new ArrayList<>()))));
        TemplatingContext context = new TemplatingContext();
        // The template reads the DTO under this variable name.
        context.putVariable(ReportingConstants.VAR_PROTECTION_COVERAGE, info);

        // The template is chosen by its name, and the result is the whole HTML page as one string.
        String html = new TemplateEngineService().process("protection-coverage", context);

        assertTrue(html.contains("2024-01-02 10:00"));
        assertTrue(html.contains("<td>web-01</td>"));
        assertTrue(html.contains("Nightly &amp; weekly"));
        assertTrue(html.contains("All VMs are protected"));
        assertFalse(html.contains("No protected VMs"));
    }
}
