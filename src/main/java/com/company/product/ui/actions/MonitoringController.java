/*
 * Serves GET /monitoring, showing the monitoring view when the licence allows it and falling back
 * to the overview page otherwise. For remote tenants the licensing snapshot comes from the MSP
 * preload service, and for local ones from licensing management.
 */
package com.company.product.ui.actions;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/monitoring")
public class MonitoringController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        if (! AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        // Stays null if the lookup throws LicensingManagementException. The error is only alerted,
        // and the view is still built with a null snapshot.
        LicensingStateDto stateSnapshot = null;

        try {
            stateSnapshot = MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getStateSnapshot() : licensingManagement.getStateSnapshot();
        } catch (LicensingManagementException e) {
            alerter.error(e);
        }

        // Because && binds tighter than ||, a remote tenant always gets the monitoring view. A
        // local tenant gets it only when the licence is not both expired and past its grace
        // period, and MONITORING_CAN_CREATE allows it (default false). For example, an expired
        // licence still in grace, with the property set, shows monitoring.
        if (!(licensingService.isExpiredLicense() && licensingService.isGracePeriodModeEnded())
                && licensingService.canDo(LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, false)
                || MultitenancyInfoService.isRemoteTenant()) {
            return modelAndViewFactory.create("monitoringView", null, stateSnapshot);
        } else {
            // The fallback makes the same inherited handleGetIndex call that OverviewController
            // uses for /overview.
            return handleGetIndex(locale, "overviewView", response);
        }
    }
}
