/*
 * Username-password Spring Security token extended with the user's id, tenant, email, first-login
 * time, creation time and two-factor login status. As with the anonymous token, one permission map
 * feeds both the superclass authorities (its values) and name lookups (its keys). Tenant and user
 * id can change after construction, through setAccountInfo. Every other field is final.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;

import java.util.Arrays;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class UserAuthenticationToken extends UsernamePasswordAuthenticationToken implements AccountInfoSupport {

    public enum TWO_FA_LOGIN_STATUS {
        NOT_REQUIRED, PENDING, LOGGED_IN
    }

    private static final long serialVersionUID = -2551622481162026837L;
    private String tenantIdentifier;
    private Long userId;
    private final String userEmail;
    private final DateTime firstLogin;
    private final DateTime tokenCreated;
    private final TWO_FA_LOGIN_STATUS twoFaLoginStatus;
    /**
     * getPermissionMap returns this same reference rather than a copy.
     */
    private final Map<String, ? extends GrantedAuthority> permissionMap;

    public UserAuthenticationToken(Object principal, Object credentials,
                                   Map<String, ? extends GrantedAuthority> permissionMap, Long userId, String tenantIdentifier,
                                   String userEmail, DateTime firstLogin, DateTime tokenCreated, TWO_FA_LOGIN_STATUS twoFaLoginStatus) {
        // Calls super with the map's values as authorities, so a null map throws here.
        super(principal, credentials, permissionMap.values());
        this.permissionMap = permissionMap;
        this.userId = userId;
        this.tenantIdentifier = tenantIdentifier;
        this.userEmail = userEmail;
        this.firstLogin = firstLogin;
        this.tokenCreated = tokenCreated;
        this.twoFaLoginStatus = twoFaLoginStatus;
    }

    public TWO_FA_LOGIN_STATUS getTwoFaLoginStatus() {
        return twoFaLoginStatus;
    }

    public DateTime getFirstLogin() {
        return firstLogin;
    }

    public DateTime getTokenCreated() {
        return tokenCreated;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public boolean hasPermission(String permission) {
        return permissionMap.containsKey(permission);
    }

    /**
     * Returns true if any given name is a key in the map. With no arguments it returns false.
     */
    public boolean hasAnyPermission(String ... permissions) {
        return Arrays.stream(permissions)
                .anyMatch(permissionMap::containsKey);
    }

    @Override
    public AccountInfo getAccountInfo() {
        // Built fresh on each call from the current fields, so it reflects the latest
        // setAccountInfo call.
        return BasicAccountInfo.createFrom(tenantIdentifier, userId);
    }

    @Override
    public void setAccountInfo(AccountInfo accountInfo) {
        // accountInfo must be non-null. Only the two ids change, and the permissions, email and
        // timestamps stay those of the original user.
        this.tenantIdentifier = accountInfo.getTenantIdentifier();
        this.userId = accountInfo.getUserId();
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    public Long getUserId() {
        return userId;
    }

    public Map<String, ? extends GrantedAuthority> getPermissionMap() {
        return permissionMap;
    }
}
