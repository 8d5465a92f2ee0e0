/*
 * Reads and interprets the Spring Security Authentication bound to the current thread through
 * SecurityContextHolder. Static helpers answer quick questions without needing the bean: the
 * current user id, master-tenant authority, single permissions, and the tenant and session ids.
 * Instance methods use UserService and GenericResolver inside RunAsClosure blocks run with
 * runAsMasterSystemNoException to load User, Role and Tenant data. getLoggedUserInfoCurrent first
 * builds a UserInfo from the token, then fills in the fields that live only on the User entity.
 * That second step is skipped for the system and anonymous ids from PlatformConstants.
 */
package com.company.product.services.authentication.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Utility methods around the Spring Security context. Some methods run as MASTER TENANT.
 */
@Service
public class AuthenticationInfoService {

    @Autowired
    private UserService userService;

    @Autowired
    private GenericResolver gr;

    /**
     * Returns currently logged in user ID. NOTICE: DO NOT use this method under any other condition than security
     * checking.
     *
     * @return currently logged in User ID if any, the anonymous user ID for an anonymous principal. Otherwise NULL.
     */
    public static Long getCurrentUserId() {
        // Three outcomes: no authentication gives null; the literal principal anonymousUser maps
        // to the fixed anonymous id; any other token must implement AccountInfoSupport, since the
        // cast otherwise throws ClassCastException.
        Authentication auth = getCurrentAuth();
        if (auth == null) {
            return null;
        }
        if ("anonymousUser".equals(auth.getPrincipal())) {
            return PlatformConstants.DEFAULT_ANONYMOUS_USER_ID;
        }
        return ((AccountInfoSupport) auth).getAccountInfo().getUserId();
    }

    /**
     * Returns information on currently logged in user. For real (non-virtual) users it is completed with data
     * from the User entity.
     *
     * @return UserInfo on logged in user, otherwise NULL
     */
    public UserInfo getLoggedUserInfoCurrent() {
        final UserInfo userInfo = getLoggedUserInfo();//we also need email which is in User entity
        // Only tokens of real users are enriched; the closure writes into this same userInfo
        // object, which is why it is final and why the method returns it after the closure instead
        // of a value from execute.
        if(userInfo != null && !isVirtualUser(userInfo.getId())){
            new RunAsClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() throws Exception {
                    User user = userService.getById(userInfo.getId());
                    userInfo.setEmail(user.getEmail());
                    userInfo.setAlternativeEmail(user.getAlternativeEmail());
                    userInfo.setShowChatBubble(userService.showChatBubble(user));
                    TwoFaInfo twoFaInfo = user.getTwoFaInfo();
                    userInfo.setTwoFaEnabled(twoFaInfo.getEnabled());
                    userInfo.setTwoFaConfigured(twoFaInfo.isTwoFaConfigured());
                    userInfo.setEmailStatus(twoFaInfo.getEmailStatus());
                    userInfo.setMethodType(twoFaInfo.getMethodType());
                    userInfo.setUserType(user.getType());
                    return null;
                }
            }.runAsMasterSystemNoException();
        }
        return userInfo;
    }

    private UserInfo getLoggedUserInfo() {
        Authentication auth = getCurrentAuth();
        // Returns null both when nothing is authenticated and when the token carries no
        // AccountInfo.
        if (!(auth instanceof AccountInfoSupport)) {
            return null;
        }
        AccountInfo accountInfo = ((AccountInfoSupport) auth).getAccountInfo();
        boolean isAdmin = false;
        boolean isMasterAdmin = false;

        // Authorities are copied into an array sized to the collection, in its iteration order;
        // two authorities fill indexes 0 and 1.
        String[] permissions = new String[auth.getAuthorities().size()];
        int counter = 0;
        for (GrantedAuthority sga : auth.getAuthorities()) {
            permissions[counter++] = sga.getAuthority();
        }

        // The email and first-login values come only from a UserAuthenticationToken; other
        // AccountInfoSupport tokens leave both null. The last argument is
        // RenderingUtils.msRelative of the first login against the current time.
        return new UserInfo(accountInfo.getUserId(),
                            auth.getPrincipal().toString(),
                            isMasterAdmin,
                            isAdmin,
                            permissions,
                            accountInfo.getTenantIdentifier(),
                            auth instanceof UserAuthenticationToken ? ((UserAuthenticationToken) auth).getUserEmail() : null,
                            auth instanceof UserAuthenticationToken ? RenderingUtils.msRelative(((UserAuthenticationToken) auth).getFirstLogin(), DatetimeUtils.getCurrentDatetime()) : null
                            );
    }

    public static Authentication getCurrentAuth() {
        return getContext().getAuthentication();
    }

    /**
     * Narrower than getCurrentAuth: returns null both when nothing is authenticated and when the
     * token is of another type.
     */
    public static UserAuthenticationToken getUserAuthentication() {
        Authentication authentication = getContext().getAuthentication();

        return authentication instanceof UserAuthenticationToken ?
                (UserAuthenticationToken) authentication : null;
    }

    /**
     * Replaces the authentication in the thread's security context, so every later static getter
     * on this thread sees the new value.
     */
    public static void setCurrentAuth(Authentication auth) {
        getContext().setAuthentication(auth);
    }

    public static SecurityContext getContext() {
        return SecurityContextHolder.getContext();
    }

    /**
     * Looks only at granted authorities for PERMISSION_MASTER_TENANT; the tenant selected in
     * MultitenancyInfoService is not consulted.
     */
    public static boolean isCurrentUserMasterTenant() {
        Authentication auth = getCurrentAuth();
        if (auth == null) {
            return false;
        }

        for (GrantedAuthority sga : auth.getAuthorities()) {
            if ("PERMISSION_MASTER_TENANT".equals(sga.getAuthority())) {
                return true;
            }
        }

        return false;
    }

    // verifying the permission of the current authenticated user
    public static boolean hasPermission(String permission)
    {
        // Only a UserAuthenticationToken can answer; a missing token or one of any other type
        // means no permission.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (! (auth instanceof UserAuthenticationToken)) {
            return false;
        }

        return ((UserAuthenticationToken)auth).hasPermission(permission);
    }

    /**
     * Is provided User ID from system user account?
     */
    public static boolean isSystemUser(Long userId) {
        return PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(userId);
    }

    /**
     * Is provided User ID from anonymous user account?
     */
    public static boolean isAnonymousUser(Long userId) {
        return PlatformConstants.DEFAULT_ANONYMOUS_USER_ID.equals(userId);
    }

    /**
     * Returns true only if the given user ID belongs to the anonymous or system user.
     */
    public static boolean isVirtualUser(Long userId) {
        return isSystemUser(userId) || isAnonymousUser(userId);
    }

    /**
     * Any Throwable from UserService, including Errors, is rethrown wrapped in
     * AuthenticationServiceException.
     */
    @RunAsMasterTenant
    public User getUserById(Long id) throws AuthenticationServiceException {
        try {
            return userService.getById(id);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public User getMasterAdminUser() throws AuthenticationServiceException {
        try {
            // Tenant "0" is the default tenant; if it has several admin users the first one
            // returned is used, and if it has none the result is null.
            List<User> users = userService.getByTenantAndType("0", User.TYPE.ADMIN);
            return users != null && !users.isEmpty() ? users.get(0) : null;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    public Role getRole(final User targetUser) {
        // A user without a role yields null without touching the resolver. Otherwise the role goes
        // through gr.reattach inside gr.readAndReturn, and that result is returned rather than the
        // reference held by the user.
        return (Role) new RunAsClosure() {

            public <T> T execute() throws Exception {
                return (T) (targetUser.getRole() != null ? gr.readAndReturn(new ExecuteAndReturnClosure() {
                    public <T> T execute() throws Exception {
                        return (T) gr.reattach(targetUser.getRole());
                    }
                }) : null);
            }
        }
        .runAsMasterSystemNoException();
    }

    public String getTenantUuid(final User targetUser) {
        return (String) new RunAsClosure() {
            public <T> T execute() throws Exception {
                // A user with no tenant reports "0", the identifier used for the default tenant;
                // otherwise the tenant is reattached and its UUID read within the same read
                // closure.
                return (T) (targetUser.getTenant() != null ? gr.readAndReturn(new ExecuteAndReturnClosure() {
                    public <T> T execute() throws Exception {
                        Tenant tenant = gr.reattach(targetUser.getTenant());
                        return (T) tenant.getUuid();
                    }
                }) : "0");
            }
        }
        .runAsMasterSystemNoException();
    }

    // WARNING: sets invariant: (canViewTenant() == false) implies (isCurrentUserMasterTenant() == true)
    public static boolean canViewTenant()
    {
        // Returns false only when all of these hold: multitenancy is on, the current tenant is not
        // the master one, the token is a UserAuthenticationToken, it has PERMISSION_MASTER_TENANT,
        // and it lacks PERMISSION_VIEW_TENANTS. Every other case, including no login at all,
        // returns true.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant())
        {
            Authentication auth = getCurrentAuth();
            if (auth instanceof UserAuthenticationToken) {
                UserAuthenticationToken userAuth = (UserAuthenticationToken) auth;

                if (isCurrentUserMasterTenant() && !userAuth.hasPermission("PERMISSION_VIEW_TENANTS")) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean canAccessConfigurationPageForMasterTenant()
    {
        UserAuthenticationToken userAuth = getUserAuthentication();
        if (userAuth == null) {
            return false;
        }

        // The restriction applies only to a master-tenant user while the master tenant itself is
        // selected in multitenancy mode; then either the general-configuration or the view-license
        // permission is enough. A caller with no user token was already refused above.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && isCurrentUserMasterTenant() && MultitenancyInfoService.isMasterTenant()) {
            // no general nor licensing permissions
            if (!userAuth.hasPermission("PERMISSION_ACCESS_CONFIGURATION_GENERAL") &&
                !userAuth.hasPermission("PERMISSION_VIEW_LICENSE")) {
                // then no access to configuration menu for master tenant
                return false;
            }
        }
        return true;
    }

    public static String getCurrentTenantUuidOfUser() {

        Authentication auth = getCurrentAuth();
        // The tenant identifier is read from the token's AccountInfo; tokens of other types give
        // null.
        return auth instanceof UserAuthenticationToken
                ? ((UserAuthenticationToken) auth).getAccountInfo().getTenantIdentifier()
                : null;
    }

    public static String getUserSessionId() {

        try {
            // currentRequestAttributes throws IllegalStateException when no web request is bound
            // to the thread. In that case only a token whose principal equals SYSTEM falls back to
            // StandaloneSocketConnectionService; for everyone else the exception is rethrown.
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();

            return requestAttributes.getSessionId();

        } catch (IllegalStateException e) {
            UserAuthenticationToken userAuthentication = getUserAuthentication();
            if (userAuthentication != null && userAuthentication.getPrincipal().equals("SYSTEM")) {
                return StandaloneSocketConnectionService.getUserSessionId();
            }
            throw e;
        }
    }
}
