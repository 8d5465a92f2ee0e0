/*
 * Checks the rules login depends on, with the services built directly and no Spring context. It
 * covers User password checks before and after a password is set and RequestThrottlingService
 * lockout after failed attempts, including counting again once the lockout has passed. It also
 * covers the permissions ManageSecurityTokenOperation puts in a token for a given role, tenant and
 * second-factor status. The throttling tests fill the private alerter by reflection with a proxy
 * that does nothing, and one test shifts the Joda clock and restores it in a finally block.
 */
package com.company.product.services.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.authentication.core.RequestThrottlingService;
import com.company.product.services.authentication.core.operations.ManageSecurityTokenOperation;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Test;

/**
 * Rules the login rests on: the password check of a user, the lockout after failed attempts and
 * the permissions a session gets from its role.
 */
public class AuthenticationRulesTest {

    private static User user(User.TYPE type) {
        // The user is enabled, and the type chosen by each test decides which password and
        // permission rules apply.
        return new User("salt").setId(7L).setLogin("admin").setType(type).setState(User.STATE.ENABLED);
    }

    @Test
    public void firstAdminTakesAnEmptyPasswordOnlyWhileItHasNone() throws Exception {
        // With no password set, an admin accepts the empty string and null but nothing else.
        User admin = user(User.TYPE.ADMIN).updatePassword(null);
        assertTrue(admin.isCorrectPassword(""));
        assertTrue(admin.isCorrectPassword(null));
        assertFalse(admin.isCorrectPassword("anything"));

        // Once a password is set, only that exact password passes and the empty and null inputs
        // stop working.
        admin.updatePassword("s3cret");
        assertFalse(admin.isCorrectPassword(""));
        assertFalse(admin.isCorrectPassword(null));
        assertFalse(admin.isCorrectPassword("wrong"));
        assertTrue(admin.isCorrectPassword("s3cret"));
    }

    @Test
    public void callerIsLockedOutAfterTheMaximumOfFailedAttempts() throws Exception {
        RequestThrottlingService throttling = new RequestThrottlingService();
        Field alerter = RequestThrottlingService.class.getDeclaredField("alerter");
        alerter.setAccessible(true);
        // The alerter proxy answers null to every call, so anything the service reports to it is
        // dropped.
        alerter.set(throttling, Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class<?>[]{Alerter.class}, (proxy, method, args) -> null));
        String caller = "LOGIN_10.0.0.1";
        // Five begin/finish pairs that all fail, with every begin allowed; after the fifth failure
        // the caller is refused.
        for (int i = 0; i < 5; i++) {
            assertTrue(throttling.beginAttempt(caller).isOk());
            throttling.finishAttempt(caller, false);
        }
        assertFalse(throttling.canAttempt(caller).isPossible());
        assertFalse(throttling.beginAttempt(caller).isOk());
        assertTrue(throttling.canAttempt("LOGIN_10.0.0.2").isPossible());
    }

    @Test
    public void pendingSecondFactorGrantsNoRolePermission() {
        Role role = new Role().setAdministrator(true).setPermissions(Collections.singletonList("PERMISSION_CONF_GENERAL_USER_MANAGEMENT__FULL_ACCESS"));
        UserAuthenticationToken pending = ManageSecurityTokenOperation.collectSecurityTokensFrom(user(User.TYPE.NORMAL), "5", DateTime.now(), role,
                UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING);
        // While the second factor is pending, the token grants only the permission to complete it,
        // whatever the administrator role holds.
        assertTrue(pending.hasPermission("PERMISSION_USE_2FA_DURING_LOGIN"));
        assertFalse(pending.hasPermission("PERMISSION_MANAGE_USERS"));
        assertFalse(pending.hasPermission("PERMISSION_RUN_BASIC_USER_OPERATIONS"));

        UserAuthenticationToken done = ManageSecurityTokenOperation.collectSecurityTokensFrom(user(User.TYPE.NORMAL), "5", DateTime.now(), role,
                UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN);
        assertTrue(done.hasPermission("PERMISSION_MANAGE_USERS"));
        assertTrue(done.hasPermission("PERMISSION_RUN_BASIC_USER_OPERATIONS"));
        // Even an administrator role in tenant "5" does not get PERMISSION_MANAGE_LICENSE.
        assertFalse(done.hasPermission("PERMISSION_MANAGE_LICENSE"));
        assertEquals("5", done.getTenantIdentifier());
    }

    @Test
    public void failedAttemptsCountAgainOnceTheLockoutHasPassed() throws Exception {
        RequestThrottlingService throttling = new RequestThrottlingService();
        Field alerter = RequestThrottlingService.class.getDeclaredField("alerter");
        alerter.setAccessible(true);
        alerter.set(throttling, Proxy.newProxyInstance(Alerter.class.getClassLoader(), new Class<?>[]{Alerter.class}, (proxy, method, args) -> null));
        String caller = "LOGIN_10.0.0.3";
        try {
            for (int round = 0; round < 2; round++) {
                // Round 0 runs at the real time and round 1 at 16 × 60 × 1000 = 960,000 ms, or 16
                // minutes, later. The test expects that gap to outlast the lockout, so five
                // attempts are allowed again.
                DateTimeUtils.setCurrentMillisOffset(round * 16 * 60 * 1000L);
                for (int i = 0; i < 5; i++) {
                    assertTrue(throttling.beginAttempt(caller).isOk());
                    throttling.finishAttempt(caller, false);
                }
                assertFalse(throttling.beginAttempt(caller).isOk());
                // A failure is also reported for the refused attempt before the clock is moved on.
                throttling.finishAttempt(caller, false);
            }
        } finally {
            // Restores the system clock, even when an assertion fails, so later tests see real
            // time.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void masterTenantUserWithoutARoleGetsTheDefaultPermissions() {
        // Tenant "0" with no role still gets PERMISSION_MASTER_TENANT, but not
        // PERMISSION_SEND_CRM_BUNDLE.
        UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(user(User.TYPE.NORMAL), "0", DateTime.now(), null,
                UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN);
        assertTrue(token.hasPermission("PERMISSION_MASTER_TENANT"));
        assertFalse(token.hasPermission("PERMISSION_SEND_CRM_BUNDLE"));
    }
}
