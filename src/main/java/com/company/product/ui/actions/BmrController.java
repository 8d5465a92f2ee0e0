/*
 * Maps GET /bmr to the bare metal recovery view. It repeats the steps of handleGetIndex (headers,
 * access check, snapshot, pending second factor) but adds the request's mode, mpwd and infos
 * parameters to the view model.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Serves the bare metal recovery page, the entry point that a login with mode "bmr" leads to
 * (CustomAuthenticationSuccessHandler). The login page's mode, mpwd and infos parameters reach the
 * view unchanged.
 */
@Controller
@RequestMapping(value = "/bmr")
public class BmrController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletRequest request, HttpServletResponse response) {
        // Headers are added with addHeader here, while handleGetIndex uses setHeader, which
        // replaces any value already present.
        addSecurityHeaders(response::addHeader);

        if (! AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        // A pending second factor takes priority over the requested page, so the parameters are
        // dropped until the login completes.
        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        // getParameter gives null for an absent parameter. For example, /bmr?mode=bmr sets mode to
        // "bmr" and leaves mpwd and infos null.
        return modelAndViewFactory.create("bmrView", CollectionUtils.map(
                "mode", request.getParameter("mode"),
                "mpwd", request.getParameter("mpwd"),
                "infos", request.getParameter("infos")
            ),
            stateSnapshot
        );
    }
}
