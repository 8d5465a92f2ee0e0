/*
 * Serves GET /login and builds the login page model without any tenant permission check. It
 * derives a call identifier from the request address and asks the authentication service whether a
 * login and a two-factor login may be attempted from that caller. The throttling counters from
 * both answers are packed into one DTO, serialized to JSON for the page. The model also reports
 * whether default credentials are still usable, whether the licence agreement must still be
 * accepted, whether product registration is incomplete and whether a local EC2 instance id exists.
 * Three raw request parameters are echoed into it as well.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.authentication.dto.CanTryResponseDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.registration.core.RegistrationService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/login")
public class LoginController extends AbstractController {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private RegistrationService registrationService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private WebApplicationContext applicationContext;

    /**
     * One static Gson instance, built with the project serializer settings. It is used only to
     * turn the throttling DTO into the canLogin string.
     */
    private final static Gson gson = SerializationUtils.createGsonSerializer().create();

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {
        addSecurityHeaders(response::addHeader);

        // The caller address taken from the wrapped request feeds CallMetadata, whose call
        // identifier keys both throttling lookups below.
        String addressFromRequest = ExtDirectWebUtils.getAddressFromRequest(new WrappedHttpRequestImpl(request));
        CallMetadata cm = new CallMetadata(request, response, addressFromRequest);

        // This is read from the servlet context, not the session. In the DTO, a null value and
        // false both count as not logged in.
        Boolean passedLogin = (Boolean) applicationContext.getServletContext().getAttribute("LOGGED_IN");

        CanUseDefaultCredentialsResponse defaultCredentialsResponse;
        CanTryResponse canTryResponse;

        // If either call throws AuthenticationServiceException, both results are replaced. The
        // attempt check becomes a response that allows no attempt, with zero failures and zero
        // seconds left, and the default-credentials result becomes a no-argument instance.
        try {
            defaultCredentialsResponse = authenticationService.canUseDefaultCredentials();
            canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN, cm.getCallIdentifier());
        } catch (AuthenticationServiceException e) {
            canTryResponse = new CanTryResponse(false, 0, 0);
            defaultCredentialsResponse = new CanUseDefaultCredentialsResponse();
            alerter.error(e);
        }
        CanTryResponseDto canTryResponseDto = new CanTryResponseDto()
                .setIsLogin(passedLogin != null && passedLogin)
                .setIsPossible(canTryResponse.isPossible())
                .setFailedAttempts(canTryResponse.getFailedAttempts())
                .setWaitTimeLeft(canTryResponse.getSecondsLeft());

        // Unlike the two calls above, this two-factor check sits outside the try block, so
        // anything it throws propagates out of getIndex.
        CanTryResponse canTryResponse2fa = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, cm.getCallIdentifier());
        canTryResponseDto
                .setIsPossible2fa(canTryResponse2fa.isPossible())
                .setFailedAttempts2fa(canTryResponse2fa.getFailedAttempts())
                .setWaitTimeLeft2fa(canTryResponse2fa.getSecondsLeft());

        // Agreement is forced only when must.agree is true and agreed is false. Both settings
        // default to false when absent, so with neither setting present the page does not force
        // agreement.
        boolean forceUserToAgree = false;
        boolean mustAgree = settingsService.getBooleanValue("system.licensing.eula.must.agree", false);
        if (mustAgree) {
            boolean agreed = settingsService.getBooleanValue("system.licensing.eula.agreed", false);
            if (! agreed) {
                forceUserToAgree = true;
            }
        }

        boolean registerAccountCompleted = registrationService.isRegisterAccountCompleted();

        // Any non-null local EC2 instance id turns the validation flag on.
        boolean validateAwsEc2Instance = (configurationInfoService.getLocalEc2InstanceId() != null);

        // credentialsConfigured is the inverse of default credentials being usable, and
        // defaultLogin is always null. mode, mpwd and infos are copied unchanged from the request,
        // null when absent. The view gets no licensing snapshot.
        return modelAndViewFactory.create("loginView", CollectionUtils.map(
                "credentialsConfigured", !defaultCredentialsResponse.isPossible(),
                "defaultLogin", null,
                "eulaMustAgree", forceUserToAgree,
                "mustRegisterProduct", !registerAccountCompleted,
                "validateAwsEc2Instance", validateAwsEc2Instance,
                "canLogin", gson.toJson(canTryResponseDto),
                "mode", request.getParameter("mode"),
                "mpwd", request.getParameter("mpwd"),
                "infos", request.getParameter("infos")
            ),
            null
        );
    }
}
