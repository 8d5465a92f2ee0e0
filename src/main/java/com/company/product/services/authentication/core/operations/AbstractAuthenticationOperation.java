/*
 * Shared base for authentication operations: it injects the services they use and offers helpers
 * to install an Authentication, build a throttling key and find a user's tenant uuid. Subclasses
 * pass createCallerId results both when beginning and when finishing a throttled attempt, so both
 * calls must build the same key.
 */
package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.RequestThrottlingService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;

public abstract class AbstractAuthenticationOperation {

    @Autowired
    protected AuthenticationInfoService authenticationInfoService;

    @Autowired
    protected RequestThrottlingService requestThrottlingService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    protected static void applySecurityToken(Authentication auth) {
        AuthenticationInfoService.setCurrentAuth(auth);
    }

    /**
     * Joins the request type's string form, an underscore and the caller identifier, e.g.
     * LOGIN_2FA and abc give LOGIN_2FA_abc when the type prints its name, so each request type is
     * throttled separately for the same caller.
     */
    protected String createCallerId(AuthenticationService.REQUEST_TYPE requestType, String callerIpAddress) {
        return requestType.toString() + "_" + callerIpAddress;
    }

    /**
     * Runs inside a RunAsClosure through runAsMasterSystemNoException; a user with no tenant
     * yields "0", otherwise the tenant is reattached within a gr read and its uuid returned.
     */
    protected String getTenantUuid(final User user) {
        String uuid = (String) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                if (user.getTenant() != null) {
                    String uuid = (String) gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            // Reattaching first means the uuid is read from an instance gr has
                            // attached, not from the one the user object holds.
                            Tenant tenant = gr.reattach(user.getTenant());
                            return (T) tenant.getUuid();
                        }
                    });
                    return (T) uuid;
                }
                return (T) "0";
            }
        }.runAsMasterSystemNoException();
        return uuid;
    }
}
