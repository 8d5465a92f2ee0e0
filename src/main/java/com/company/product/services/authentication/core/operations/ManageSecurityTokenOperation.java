/*
 * Builds the Spring Security authority set and authentication token for a user and hands the token
 * on for use as the current authentication. applyPermissionsToCurrentlyLoggedUser picks the
 * two-factor status, then calls collectSecurityTokensFrom. That method chooses between the fixed
 * system token and a token assembled for an inner user. An inner user's authorities are built by
 * one of two helpers into a map keyed by permission name, so a permission reached by several
 * routes is stored once.
 */
package com.company.product.services.authentication.core.operations;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * This class is used to manage security token after authentication/authorization process. (Gather and apply security
 * information)
 */
@Component
public class ManageSecurityTokenOperation extends AbstractAuthenticationOperation
{


    /**
     * Assign set of permissions of security token to currently logged user
     *
     * @param user    user the permissions are applied to
     * @param secRole - role whose permissions are applied
     */
    public void applyPermissionsToCurrentlyLoggedUser(final User user, final Role secRole)
    {
        // A null token means nobody is authenticated yet on this thread, so the two-factor status
        // must be derived from the user rather than carried over.
        final UserAuthenticationToken currentToken = AuthenticationInfoService.getUserAuthentication();
        // With no current token, a user with two-factor enabled starts PENDING and any other user
        // NOT_REQUIRED. With an existing token, its status is kept, so reapplying a role never
        // sends a verified session back to PENDING.
        final UserAuthenticationToken.TWO_FA_LOGIN_STATUS twoFaLoginStatus = currentToken == null ? (
                user.getTwoFaInfo().getEnabled() ? UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING
                        : UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED) : currentToken.getTwoFaLoginStatus();

        // The tenant comes from the current authentication context, and the current time is used
        // as the first-login date of the new token.
        final UserAuthenticationToken token = collectSecurityTokensFrom(user,
                AuthenticationInfoService.getCurrentTenantUuidOfUser(), DatetimeUtils.getCurrentDatetime(), secRole,
                twoFaLoginStatus
        );

        // Delegates to the inherited applySecurityToken, so what happens to the built token is
        // decided there.
        applySecurityToken(token);
    }


    /**
     * Collect security information about logged user
     *
     * @param acessingUser     user we collect information from
     * @param userTenantUuid   tenant uuid
     * @param firstLoginDate   first login date
     * @param secRole          security role
     * @param twoFaLoginStatus two-factor login status
     * @return collected security token
     */
    public static UserAuthenticationToken collectSecurityTokensFrom(final User acessingUser,
            final String userTenantUuid, final DateTime firstLoginDate, final Role secRole,
            final UserAuthenticationToken.TWO_FA_LOGIN_STATUS twoFaLoginStatus)
    {
        final UserAuthenticationToken token;

        // System users are checked first, so a user flagged as both system and inner gets the
        // system token; the role and two-factor status are then ignored.
        if (acessingUser.isSystemUser())
        {
            token = getSystemAuthenticationToken(userTenantUuid);
        } else if (acessingUser.isInnerUser())
        {
            final Map<String, GrantedAuthority> grantedAuth = new HashMap<>();

            // While two-factor verification is PENDING, the role is not consulted at all, and only
            // the pre-verification default permissions are granted.
            if (twoFaLoginStatus == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING)
            {
                addBeforeTwoFaPermissions(grantedAuth);
            } else
            {
                addRolePermissions(grantedAuth, secRole, userTenantUuid);
            }

            // The user id is passed in two argument positions, and the current time is passed
            // alongside the first-login date.
            token = new UserAuthenticationToken(acessingUser.getLogin(), acessingUser.getId(), grantedAuth,
                    acessingUser.getId(), userTenantUuid, acessingUser.getEmail(), firstLoginDate,
                    DatetimeUtils.getCurrentDatetime(), twoFaLoginStatus
            );
        } else
        {
            // Any user that is neither system nor inner is rejected with a localized message, and
            // no token is produced.
            throw new FeatureNotSupportedException(Lang.get("services.auth.security.unsupported.type"));
        }

        return token;
    }

    private static void addBeforeTwoFaPermissions(Map<String, GrantedAuthority> grantedAuth)
    {
        // Each default permission is stored under its own name, so repeated entries in the
        // constant collapse into one map entry.
        AuthenticationConstants.defaultPermissionsForAllUsersBeforeCompletedTwoFa.forEach(permission ->
        {
            GrantedAuthority authority = grantedAuth.put(permission, new SimpleGrantedAuthority(permission));
        });
    }


    private static void addRolePermissions(final Map<String, GrantedAuthority> grantedAuth, final Role secRole,
            final String userTenantUuid)
    {

        // A null role or one with no permissions skips this step, but the defaults and the
        // tenant-based grants below still apply.
        if (secRole != null && !CollectionUtils.isEmpty(secRole.getPermissions()))
        {
            secRole.getPermissions().forEach(k ->
            {
                grantedAuth.put(k, new SimpleGrantedAuthority(k));

                // Each role permission can expand into extra internal permissions listed in
                // permissionsMapping. For example, a key mapped to two internal names adds three
                // entries in all.
                if (AuthenticationConstants.permissionsMapping.get(k) != null)
                {
                    final List<String> internalPermissions = AuthenticationConstants.permissionsMapping.get(k);
                    internalPermissions.forEach(p ->
                    {
                        GrantedAuthority authority = grantedAuth.put(p, new SimpleGrantedAuthority(p));
                    });
                }

            });
        }

        // Defaults are added after the role's permissions; because keys are permission names, an
        // overlap leaves only one entry.
        AuthenticationConstants.defaultPermissionsForAllUsers.forEach(permission ->
        {
            GrantedAuthority authority = grantedAuth.put(permission, new SimpleGrantedAuthority(permission));
        });

        // The master tenant marker is granted even with a null role. The master-tenant mapping
        // below only expands permissions that the role itself holds.
        if (MultitenancyInfoService.isMasterTenant(userTenantUuid))
        {
            grantedAuth.put("PERMISSION_MASTER_TENANT", new SimpleGrantedAuthority("PERMISSION_MASTER_TENANT"));

            final Set<String> permissionsMT = AuthenticationConstants.permissionsMTMapping.keySet();
            permissionsMT.forEach(permissionMT ->
            {
                if (secRole != null && !CollectionUtils.isEmpty(secRole.getPermissions())
                        && secRole.getPermissions().contains(permissionMT))
                {
                    AuthenticationConstants.permissionsMTMapping.get(permissionMT).forEach(k ->
                    {
                        GrantedAuthority authority = grantedAuth.put(k, new SimpleGrantedAuthority(k));
                    });
                }
            });

        }


        /**
         * Permissions are granted only to the master tenant */
        if (MultitenancyInfoService.isMultitenancyModeEnabled()
                && MultitenancyInfoService.isMasterTenant(userTenantUuid)
                && secRole != null && !CollectionUtils.isEmpty(secRole.getPermissions()))
        {

            // Either tenant-management level grants the three tenant visibility permissions; for
            // example, a role with only VIEW_ONLY gets view, show and the address bar.
            if (secRole.getPermissions().contains("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__VIEW_ONLY")
                    || secRole.getPermissions().contains("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__FULL_ACCESS"))
            {
                grantedAuth.put("PERMISSION_VIEW_TENANTS", new SimpleGrantedAuthority("PERMISSION_VIEW_TENANTS"));

                grantedAuth.put("PERMISSION_SHOW_TENANTS", new SimpleGrantedAuthority("PERMISSION_SHOW_TENANTS"));

                grantedAuth.put("PERMISSION_SHOW_TENANT_ADDRESS_BAR",
                        new SimpleGrantedAuthority("PERMISSION_SHOW_TENANT_ADDRESS_BAR"));
            }

            // Managing and editing tenants needs all five full-access permissions. A role with
            // tenant full access but lacking, say, repository full access gets only the visibility
            // grants above.
            if (secRole.getPermissions().contains("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__FULL_ACCESS")
                    && secRole.getPermissions().contains("PERMISSION_CONF_GENERAL_USER_MANAGEMENT__FULL_ACCESS")
                    && secRole.getPermissions().contains("PERMISSION_CONF_INVENTORY__FULL_ACCESS")
                    && secRole.getPermissions().contains("PERMISSION_CONF_TRANSPORTER__FULL_ACCESS")
                    && secRole.getPermissions().contains("PERMISSION_CONF_REPOSITORY__FULL_ACCESS"))
            {

                grantedAuth.put("PERMISSION_MANAGE_TENANTS", new SimpleGrantedAuthority("PERMISSION_MANAGE_TENANTS"));
                grantedAuth.put("PERMISSION_EDIT_TENANTS", new SimpleGrantedAuthority("PERMISSION_EDIT_TENANTS"));

            }
        }

        // Boolean.TRUE.equals treats a null administrator flag as false instead of failing on
        // unboxing.
        if (secRole != null && Boolean.TRUE.equals(secRole.getAdministrator()))
        {
            grantedAuth.put("PERMISSION_SEND_CRM_BUNDLE", new SimpleGrantedAuthority("PERMISSION_SEND_CRM_BUNDLE"));
            grantedAuth.put("PERMISSION_SEND_USAGE_BUNDLE", new SimpleGrantedAuthority("PERMISSION_SEND_USAGE_BUNDLE"));
        }
    }

    /**
     * Get system user authentication token
     *
     * @param tid - tenant id
     * @return system authentication token
     */
    public static UserAuthenticationToken getSystemAuthenticationToken(final String tid)
    {
        // The token receives its own map, presized to the constant's size and filled from it,
        // instead of the constant map object itself.
        final Map<String, SimpleGrantedAuthority> grantedAuth = new HashMap<String, SimpleGrantedAuthority>(
                AuthenticationConstants.defaultAuthoritiesMap.size());
        grantedAuth.putAll(AuthenticationConstants.defaultAuthoritiesMap);

        // The system token has no email or dates and never requires two-factor verification.
        return new UserAuthenticationToken("SYSTEM", PlatformConstants.DEFAULT_SYSTEM_USER_ID, grantedAuth,
                PlatformConstants.DEFAULT_SYSTEM_USER_ID, tid, null, null, null,
                UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED
        );
    }
}
