/*
 * Gives Spring page controllers a shared path for GET requests on tenant pages. handleGetIndex
 * sets the security headers and refuses users who may not view the tenant. It then reads the
 * licensing snapshot, and either sends a user who still owes a second factor to the login view or
 * renders the requested view with the snapshot. Services are injected into fields, and the steps
 * are protected helpers, so a subclass that needs extra model entries can repeat them in the same
 * order.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.utils.ModelAndViewFactory;
import com.company.product.utils.CollectionUtils;

import java.util.Locale;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Base of the page controllers: security headers, the licensing snapshot, the pending two-factor
 * login, and the plain page of a tenant view.
 */
public abstract class AbstractController {

    @Autowired
    protected AuthenticationService authenticationService;

    /**
     * The qualifier selects the Alerter bean for web requests; getLicensingStateDto reports the
     * errors it swallows through it.
     */
    @Autowired
    @Qualifier("AlerterWebRequest")
    protected Alerter alerter;

    @Autowired
    protected ModelAndViewFactory modelAndViewFactory;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected LicensingManagement licensingManagement;

    @Autowired
    protected MspPreLoadService mspPreLoadService;

    /**
     * Takes the header setter as a BiConsumer, so callers choose between replacing and adding, as
     * with response::setHeader or response::addHeader.
     */
    protected void addSecurityHeaders(BiConsumer<String, String> headers) {
        // SAMEORIGIN allows framing only by pages of the same origin, nosniff makes browsers keep
        // to the declared content type, and the last value asks older browsers to block rendering
        // when their XSS filter triggers.
        headers.accept("X-Frame-Options", "SAMEORIGIN");
        headers.accept("X-Content-Type-Options", "nosniff");
        headers.accept("X-XSS-Protection", "1; mode=block");
    }

    /**
     * The licensing state of the current tenant, from the remote tenant for a remote one. Null when
     * it cannot be read.
     */
    protected LicensingStateDto getLicensingStateDto() {
        // Any failure from either source is reported and turned into null, so a page still renders
        // without licensing data.
        try {
            return MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getStateSnapshot() : licensingManagement.getStateSnapshot();
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * The user passed the password but not yet the second factor.
     */
    protected boolean isTwoFaLoginPending() {
        UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
        // A missing authentication token counts as not pending.
        return token != null && token.getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING;
    }

    /**
     * The login page at its second factor step.
     */
    protected ModelAndView getTwoFaLoginPendingView(LicensingStateDto stateSnapshot) {
        // credentialsConfigured is always true here because a user in this state has already
        // passed the password step.
        return modelAndViewFactory.create("loginView", CollectionUtils.map("twoFaLoginPending", true, "credentialsConfigured", true), stateSnapshot);
    }

    /**
     * The page of a tenant view: headers, tenant access check, licensing snapshot, or the pending
     * two-factor login.
     */
    protected ModelAndView handleGetIndex(Locale locale, String viewName, HttpServletResponse response) {
        addSecurityHeaders(response::setHeader);

        // The access check runs before the snapshot read, so a refused user causes no licensing
        // lookup.
        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        // The snapshot is read before the two-factor check because both possible views receive it.
        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        // A null model means the view gets only the snapshot, with no extra entries.
        return modelAndViewFactory.create(viewName, null, stateSnapshot);
    }
}
