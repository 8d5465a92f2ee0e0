/*
 * Serves GET /tenantImage and returns the raw bytes of a tenant image, fetched through the MSP
 * preload service using the path query parameter. A path with a .. segment and any fetch failure
 * both yield an empty array. Failures are reported to the MSP connection alerter.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.msp.standalone.STPreLoadManagement;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/tenantImage")
public class TenantImageSessionController {

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public byte[] getIndex(Locale locale, @RequestParam String path, Model model) {
        // A rejected path gets an empty body rather than an error, using the same segment rule as
        // the static resource controller.
        if (path == null || hasParentSegment(path)) {
            return new byte[0];
        }
        try {
            // Here the remote method name is a literal string, and the fetched result is returned
            // directly as the response body.
            return mspPreLoadService
                    .getDataFrom(
                            STPreLoadManagement.class.getSimpleName(),
                            "getImageByPath",
                            MultitenancyInfoService.getTenantIdentifier(),
                            null,
                            path
                    );
        } catch (Throwable ignore) {
            // Every throwable is alerted, and execution falls through to the empty array below.
            alerter.error(ignore);
        }
        return new byte[0];
    }

    private static boolean hasParentSegment(String path) {
        // Splits on forward slashes and backslashes. Any segment exactly equal to ".." rejects the
        // path; for example, img\..\x is rejected.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
