/*
 * Spring service that runs a closure under a given AccountInfo and puts back the tenant and
 * Authentication it changed. A null account runs the closure with the current context unchanged. A
 * system-user account always switches the tenant and impersonates the system user. Any other
 * account is first looked up as a User, and only the tenant or identity that differs from the
 * current context is replaced and later restored. runAsNoException passes every failure to the
 * injected alerter instead of throwing it.
 */
package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class RunAsServiceImpl implements RunAsService {

    /**
     * Instance service used for the user lookup, the user's tenant UUID and role; reading and
     * restoring the current Authentication goes through static calls on the same class.
     */
    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;


    @Override
    public void runAs( ExecuteClosure closure, @N AccountInfo accountInfo ) throws Exception {
        doRunClosure(closure, accountInfo);
    }

    /**
     * Catches Throwable, including Errors, reports it to the alerter and returns normally, so the
     * caller cannot tell whether the closure ran.
     */
    @Override
    public void runAsNoException( ExecuteClosure closure, @N AccountInfo accountInfo ) {
        try {
            doRunClosure(closure, accountInfo);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void doRunClosure(ExecuteClosure closure, @N AccountInfo accountInfo) throws Exception {
        if (accountInfo == null) {
            closure.execute();
        } else if (accountInfo.isSystemUser()) {

            // Both values are saved before anything changes, so the finally block restores them
            // even when setTenantIdentifier or impersonation throws.
            String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
            Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();

            try {
                MultitenancyInfoService.setTenantIdentifier(accountInfo.getTenantIdentifier());
                AuthenticationService.impersonateSystemUser();
                closure.execute();
            } finally {
                MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
                AuthenticationInfoService.setCurrentAuth(oldAuth);
            }
        } else {

            User user = authenticationInfoService.getUserById(accountInfo.getUserId());
            if (user == null) {
                // Thrown before the context is touched, so nothing needs restoring.
                throw new UserNotFoundException(Lang.get("services.auth.runas.cannot.find.user", new Object[]{accountInfo.getUserId()}));
            }


            String oldTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
            Authentication oldAuth = AuthenticationInfoService.getCurrentAuth();

            // Example: current tenant "a" and account tenant "a" give false, so the tenant is
            // neither set nor restored.
            boolean doTenantSetup = !ObjectUtils.safeEquals(oldTid, accountInfo.getTenantIdentifier());
            // A null oldAuth fails instanceof, so impersonation runs; it is skipped only when the
            // current Authentication already carries the same user id.
            boolean doUserSetup = !(oldAuth instanceof AccountInfoSupport) || !ObjectUtils.safeEquals(((AccountInfoSupport)oldAuth).getAccountInfo().getUserId(), accountInfo.getUserId());
            try {

                // Impersonation runs before the tenant switch, so the user's setup sees the
                // previous tenant.
                if (doUserSetup) AuthenticationService.impersonateUser(user,authenticationInfoService.getTenantUuid(user), authenticationInfoService.getRole(user));
                if (doTenantSetup) MultitenancyInfoService.setTenantIdentifier(accountInfo.getTenantIdentifier());
                closure.execute();
            } finally {
                // Only what was changed is restored, so a nested call with an identical identity
                // leaves the outer context untouched.
                if (doTenantSetup) MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(oldTid);
                if (doUserSetup)   AuthenticationInfoService.setCurrentAuth(oldAuth);
            }
        }
    }
}
