/*
 * Serves GET /mt, the multitenant dashboard, which is reachable only when multitenancy mode is
 * enabled. After the licensing snapshot and the two-factor check, it may send the registration
 * bundle for the logged user. It then renders mtDashboardView with no extra model entries.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.RegistrationService;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/mt")
public class MtDashboardController extends AbstractController {

    @Autowired
    private RegistrationService registrationService;

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        if (! MultitenancyInfoService.isMultitenancyModeEnabled()) {
            // The request is rejected with IllegalArgumentException rather than an access-denied
            // error. This handler has no tenant view permission check.
            throw new IllegalArgumentException(Lang.get("common.no.mt"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        try {
            User user = authenticationService.getLoggedUser();
            // Both registration calls get false, where the job dashboard passes true, and there is
            // no remote-tenant condition here.
            if (user != null && registrationService.isReadyToSendCrmBundle(user, false)) {
                registrationService.createAndSendCrmBundle(user, false);
            }
        } catch (Exception e) {
            // Failures are alerted and swallowed, so the dashboard still renders.
            alerter.error(e);
        }

        return modelAndViewFactory.create("mtDashboardView",null, stateSnapshot);
    }
}
