/*
 * Serves GET /jobEditor and returns the job editor view after the same header, tenant-access,
 * licensing and two-factor steps as the dashboard. It reads the requested editor action from the
 * request. For edit and create, it checks a per-job-type permission before building the page. The
 * model carries the replica and recovered VM suffix settings, read as the master system and
 * encoded, plus the licensing snapshot.
 */
package com.company.product.ui.actions;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/jobEditor")
public class JobEditorController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(HttpServletRequest request, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        if (! AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        String actionString = request.getParameter("action");
        // Enum.valueOf throws IllegalArgumentException for an unknown action name and
        // NullPointerException when the action parameter is absent. A request without a valid
        // action therefore never reaches the view.
        ApiConstants.JOB_EDITOR_ACTION action = ApiConstants.JOB_EDITOR_ACTION.valueOf(actionString);

        // Only EDIT and CREATE are gated here. Any other action constant goes on to the view with
        // just the tenant-level check above.
        if (action == ApiConstants.JOB_EDITOR_ACTION.EDIT || action == ApiConstants.JOB_EDITOR_ACTION.CREATE) {
            String jobType = request.getParameter("jobType");
            // CREATE is checked with canCreateJob and EDIT with canEditJob, both keyed by the
            // jobType parameter, which is null when the request omits it.
            boolean hasPermission = (action == ApiConstants.JOB_EDITOR_ACTION.CREATE ? JobSecurityCheckService.canCreateJob(jobType) : JobSecurityCheckService.canEditJob(jobType));
            if (!hasPermission)
                throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        // This is the same master-system settings read as on the dashboard, so both views receive
        // the same suffix values.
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

        return modelAndViewFactory
                .create("jobEditorView",
                        CollectionUtils.map(
                                "jobReplicaVmSuffix", DefaultModelAndView.encodeObject(jobReplicaVmSuffix),
                                "jobRecoveredVmSuffix", DefaultModelAndView.encodeObject(jobRecoveredVmSuffix)
                        ),
                        stateSnapshot
                );
    }

}
