/*
 * Keeps the disabled-by-unsupported-license flags of roles, Active Directory groups and users in
 * line with what the license allows. On master-tenant startup this instance is registered with the
 * alerter. After that, both the license-loaded event and the new-license event of the master
 * tenant lead to applyLicense. applyLicense reads the three license permissions once and walks
 * every role, group and user. Only entities whose flag differs from the wanted value are saved, so
 * repeating the pass under the same license writes nothing.
 */
package com.company.product.services.security.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LicenseLoadedEvent;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Applies the license to users and roles whenever a license is loaded or installed in the master
 * tenant: custom roles need advanced users and roles, normal users need users and roles, Active
 * Directory groups and their users need the directory integration. What the license does not
 * allow is marked disabled by unsupported license, and cleared again when it does.
 */
@Service
public class UsersRolesEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    /**
     * Registers this instance with the alerter only at the master tenant's startup; other tenants
     * and later enables do nothing here.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        // License events of other tenants are ignored.
        if (MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            applyLicense();
        }
    }

    @EventListener
    private void onLicenseLoaded(LicenseLoadedEvent event) {
        if (MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            applyLicense();
        }
    }

    private void applyLicense() {
        // The whole pass runs inside a RunAsClosure run as the master system; the closure's return
        // value is not used.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                boolean advancedRoles = licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, false);
                boolean usersRoles = licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_USERS_ROLES, false);
                boolean adIntegration = licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, false);
                for (Role role : gr.getAll(Role.class)) {
                    // Built-in roles are never disabled; any other role is disabled exactly when
                    // advanced users and roles are not licensed.
                    boolean disable = !Boolean.TRUE.equals(role.getBuiltin()) && !advancedRoles;
                    if (disable != Boolean.TRUE.equals(role.getDisabledByUnsupportedLicense())) {
                        gr.save(role.setDisabledByUnsupportedLicense(disable));
                    }
                }
                for (ADGroup group : gr.getAll(ADGroup.class)) {
                    // Saves only when the flag disagrees with the license. Example: if integration
                    // is licensed and the flag is true, the flag is cleared; if it is not licensed
                    // and the flag is false or null, the flag is set to true; in the other cases
                    // nothing is written.
                    if (adIntegration == Boolean.TRUE.equals(group.getDisabledByUnsupportedLicense())) {
                        gr.save(group.setDisabledByUnsupportedLicense(!adIntegration));
                    }
                }
                for (User user : gr.getAll(User.class)) {
                    // Normal users depend on the users-and-roles permission and Active Directory
                    // users on the directory integration; users of any other type are never
                    // disabled here.
                    boolean disable = user.isNormalUser() ? !usersRoles
                                      : User.TYPE.ACTIVE_DIRECTORY.equals(user.getType()) && !adIntegration;
                    if (disable != user.getDisabledByUnsupportedLicense()) {
                        // A user whose flag changes also gets a new permissions-changed time.
                        gr.save(user.setDisabledByUnsupportedLicense(disable).setPermissionsChanged(DatetimeUtils.getCurrentDatetime()));
                    }
                }
                // Logs which of the three permissions were found.
                alerter.l7info("services.users.roles.license.applied", advancedRoles, usersRoles, adIntegration);
                return null;
            }
        }.runAsMasterSystemNoException();
    }
}
