/*
 * Anonymous Spring Security token that also carries a tenant identifier and a user id, and keeps
 * the permission map it was built from. The map's values become the token's granted authorities,
 * and its keys answer hasPermission lookups. The account fields stay mutable so that
 * setAccountInfo can point the token at another account.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;

import java.util.Map;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class AnonymousUserAuthenticationToken extends AnonymousAuthenticationToken implements AccountInfoSupport {
    /**
     * Keys are permission names checked by hasPermission. The values of this same map were handed
     * to the superclass as authorities, so both views come from one source.
     */
    private final Map<String, ? extends GrantedAuthority> permissionMap;
    private String tenantIdentifier;
    private Long userId;

    public AnonymousUserAuthenticationToken(String key, Object principal, Map<String, ? extends GrantedAuthority> authorities, String tenantIdentifier, Long userId) {
        super(key, principal, authorities.values());
        this.permissionMap = authorities;
        this.tenantIdentifier = tenantIdentifier;
        this.userId = userId;
    }

    public boolean hasPermission(String permission) {
        return permissionMap.containsKey(permission);
    }

    @Override
    public AccountInfo getAccountInfo() {
        return BasicAccountInfo.createFrom(tenantIdentifier, userId);
    }

    @Override
    public void setAccountInfo(AccountInfo accountInfo) {
        this.tenantIdentifier = accountInfo.getTenantIdentifier();
        this.userId = accountInfo.getUserId();
    }
}
