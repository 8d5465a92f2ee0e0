/*
 * Serves GET /main and builds the job dashboard view for users allowed to view the current tenant.
 * The handler sets the security headers, checks the tenant view permission and takes a licensing
 * snapshot. If a second login step is still outstanding, it returns the two-factor pending view
 * instead. Otherwise it may send a registration bundle for the logged user. It then reads two VM
 * suffix settings as the master system and passes them, encoded, into the model alongside the
 * licensing snapshot.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.RegistrationService;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/main")
public class JobDashboardController extends AbstractController {

    @Autowired
    private RegistrationService registrationService;

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        // Headers are added before any check, so the early two-factor return below also has them
        // set on the response.
        addSecurityHeaders(response::addHeader);

        if (! AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        // The snapshot is taken before the two-factor check because both the pending view and the
        // dashboard view receive it.
        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        try {
            User user = authenticationService.getLoggedUser();
            // The bundle is sent only for a logged user on a local tenant, and only when the
            // registration service reports it ready. Both calls get true here, whereas the
            // multitenant dashboard passes false.
            if (user != null && !MultitenancyInfoService.isRemoteTenant() && registrationService.isReadyToSendCrmBundle(user, true)) {
                registrationService.createAndSendCrmBundle(user, true);
            }
        } catch (Exception e) {
            // Any failure is reported and swallowed, so a registration problem never stops the
            // dashboard from rendering.
            alerter.error(e);
        }

        // The setting is read inside a RunAsClosure run as the master system, not under the
        // current user's identity. The unchecked cast assumes the stored value is a String.
        String jobReplicaVmSuffix = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) settingsService.getValue("system.job.replica.vm.suffix");
            }
        }.runAsMasterSystemNoException();

        String jobRecoveredVmSuffix = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) settingsService.getValue("system.job.recovered.vm.suffix");
            }
        }.runAsMasterSystemNoException();

        // Each suffix goes through DefaultModelAndView.encodeObject before entering the model map,
        // and the licensing snapshot is passed as the third argument.
        return modelAndViewFactory
                .create("jobDashboardView",
                        CollectionUtils.map(
                                "jobReplicaVmSuffix", DefaultModelAndView.encodeObject(jobReplicaVmSuffix),
                                "jobRecoveredVmSuffix", DefaultModelAndView.encodeObject(jobRecoveredVmSuffix)
                        ),
                        stateSnapshot
                );
    }

}
