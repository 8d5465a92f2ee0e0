/*
 * Seeds the default admin, guest and system accounts and applies licence limits to authentication
 * features, all for the master tenant. As a TenantLifecycleAware bean it reacts to tenant
 * enablement: on startup or tenant switch of the master tenant it registers itself with the
 * alerter, then creates whichever default users are missing. When a new licence is installed for
 * the master tenant, guest accounts are disabled and two-factor settings reset if the licence does
 * not allow them. All storage work runs inside RunAsClosure blocks through
 * runAsMasterSystemNoException, using UserService and GenericResolver.
 */
package com.company.product.services.authentication.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates the default admin, guest and system users and applies licensing to authentication features.
 */
@Component
public class AuthenticationServiceDefaults implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private UserService userService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // only for the master tenant on application startup or on tenant switch
        if ((request.isStartup() || request.isSwitch()) && request.isMasterTenant()) {
            alerter.addListenersForInstance(this);
            createDefaultUsers();
        }
    }

    /**
     * Higher level licensing for authentication features.
     */
    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // Licences installed for other tenants leave users untouched; guest licensing runs before
        // two-factor licensing, each in its own closure.
        if (!MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        applyGuestUserLicensing();
        applyTwoFaLicensing();
    }

    private void applyGuestUserLicensing() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                boolean allowGuestUser = licensingService.canDo(LicensingConstants.PROPERTY.AUTH_GUEST_CAN_CREATE, true);
                if (!allowGuestUser) {
                    // disable guest user
                    List<User> guestUsers = userService.getByType(User.TYPE.GUEST);
                    int disabled = 0;
                    for (User guestUser : guestUsers) {
                        // Only guests that are enabled and not deleted are changed and counted,
                        // and a null deleted flag counts as not deleted. For example, three guests
                        // of which one is already disabled and one deleted give disabled = 1, and
                        // one alert carries that count.
                        if (!guestUser.isDisabled() && !Boolean.TRUE.equals(guestUser.getDeleted())) {
                            userService.changeUserState(guestUser, false);
                            disabled++;
                        }
                    }
                    if (disabled > 0) {
                        alerter.l7info("services.auth.guest.disabled", disabled);
                    }
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    private void applyTwoFaLicensing() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                boolean allowTwoFa = licensingService.canDo(LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, true);
                // When two-factor is not allowed it is reset for every user, and the alert is
                // raised on every such licence install, with no count of affected users.
                if (!allowTwoFa) {
                    userService.resetTwoFaForAllUsers();
                    alerter.l7info("services.auth.twofa.reset");
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    private void createDefaultUsers() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Identifier "0" is the default tenant and is represented by a null Tenant, both
                // for the lookup and on the created users; any other identifier is resolved by
                // UUID.
                String tid = MultitenancyInfoService.getTenantIdentifier();

                Tenant tenant = null;
                if (!"0".equals(tid)) { // default tenant is 0
                    tenant = gr.getByUuid(Tenant.class, tid);

                }
                List<User> users = userService.getAdminGuestSystemUsersByTenant(tenant);
                boolean adminExists = false;
                boolean guestExists = false;
                boolean systemExists = false;

                // Admin and guest are recognized by type and the system user by its fixed login
                // string; because the checks are chained, a user already matched as admin or guest
                // is never also counted as the system user.
                for (User user : users) {
                    if (User.TYPE.ADMIN.equals(user.getType())) {
                        adminExists = true;
                    } else if (User.TYPE.GUEST.equals(user.getType())) {
                        guestExists = true;
                    } else if ("8A9E9ED63750271B0137502757F80001".equals(user.getLogin())) {
                        systemExists = true;
                    }
                }

                // Each missing account is created on its own, so a run can add one, two or all
                // three, and existing accounts are not modified.
                if (!adminExists) {
                    // Each user gets a fresh 10-character salt of letters and digits drawn from
                    // SecureRandom; start and end of 0 let RandomStringUtils use its full
                    // character range before the alphanumeric filter.
                    String salt = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
                    User adminUser = new User(salt)
                        .setFullName("")
                        .setLogin("admin")
                        .setAdministrator(true)
                        .setDeleted(false)
                        .setType(User.TYPE.ADMIN)
                        .setDescription("")
                        .setFirstLogin(true)
                        .setTenant(tenant)
                        .setEmail(null)
                        .setState(User.STATE.ENABLED)
                        .setAdded(DatetimeUtils.getCurrentDatetime())
                        .setUpdated(DatetimeUtils.getCurrentDatetime())
                        .updatePassword(null)
                        .setLoggedInCount(0)
                        .setTwoFaInfo(new TwoFaInfo().setEnabled(false))
                        ;

                    // Roles are matched by their literal names Administrator and View only, so
                    // renaming those roles changes which role new accounts receive.
                    Role administratorRole = gr.getSingleByAttribute(Role.class, null, "name", "Administrator");

                    adminUser.setRole(administratorRole);

                    gr.saveAndFlush(adminUser);
                }

                if (!guestExists) {
                    String salt = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
                    // The guest is created with both the disabled flag and the DISABLED state set;
                    // applyGuestUserLicensing checks the isDisabled flag.
                    User guestUser = new User(salt)
                        .setFullName("")
                        .setLogin("guest")
                        .setDeleted(false)
                        .setDisabled(true)
                        .setType(User.TYPE.GUEST)
                        .setDescription("")
                        .setFirstLogin(true)
                        .setTenant(tenant)
                        .setEmail(null)
                        .setState(User.STATE.DISABLED)
                        .setAdded(DatetimeUtils.getCurrentDatetime())
                        .setUpdated(DatetimeUtils.getCurrentDatetime())
                        .updatePassword(null)
                        .setLoggedInCount(0)
                        .setTwoFaInfo(new TwoFaInfo().setEnabled(false))
                        ;

                    Role viewOnlyRole = gr.getSingleByAttribute(Role.class, null, "name", "View only");

                    guestUser.setRole(viewOnlyRole);

                    gr.saveAndFlush(guestUser);
                }

                if (!systemExists) {
                    String salt = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());

                    // Unlike admin and guest, the system user's password is set from its own salt
                    // value rather than null, and no role is assigned.
                    User systemUser = new User(salt)
                        .setFullName("")
                        .setLogin("8A9E9ED63750271B0137502757F80001")
                        .setType(User.TYPE.SYSTEM)
                        .setDeleted(false)
                        .setDescription("")
                        .setFirstLogin(true)
                        .setTenant(tenant)
                        .setEmail(null)
                        .setState(User.STATE.ENABLED)
                        .setAdded(DatetimeUtils.getCurrentDatetime())
                        .setUpdated(DatetimeUtils.getCurrentDatetime())
                        .updatePassword(salt)
                        .setLoggedInCount(0)
                        .setTwoFaInfo(new TwoFaInfo().setEnabled(false))
                        ;
                    // saveAndFlush writes each new user at once rather than at the end of the
                    // closure.
                    gr.saveAndFlush(systemUser);
                }
                return null;
            }
        }.runAsMasterSystemNoException();
    }
}
