/*
 * Builds the anonymous authentication for requests that reach this filter unauthenticated. The
 * parent filter calls createAuthentication, and this override lets the parent build its token
 * first. It then copies that token's principal and authorities into an
 * AnonymousUserAuthenticationToken, which also carries the current tenant identifier and the
 * default anonymous user id.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.user.model.AnonymousUserAuthenticationToken;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Customized version of original class to support multi tenancy and to handle anonymous access when the underlying server is hosting tenants
 *
 */
public class AnonymousAuthenticationFilter extends org.springframework.security.web.authentication.AnonymousAuthenticationFilter {

    // ~ Constructors
    // ===================================================================================================

    public AnonymousAuthenticationFilter() {
        // When no arguments are given, anonymous requests get principal "anonymousUser" and the
        // single authority PERMISSION_ANONYMOUS.
        super(
            "key_to_identify_tokens_created_by_this_filter", "anonymousUser", CollectionUtils
                .arl(new GrantedAuthority[]{new SimpleGrantedAuthority("PERMISSION_ANONYMOUS")}));
    }

    public AnonymousAuthenticationFilter(String key) {
        super(key);
    }

    public AnonymousAuthenticationFilter(String key, Object principal, List<GrantedAuthority> authorities) {
        super(key, principal, authorities);
    }

    // ~ Methods
    // ========================================================================================================

    @Override
    protected Authentication createAuthentication(HttpServletRequest request) {

        // The parent token supplies the principal and authorities set through whichever
        // constructor was used.
        Authentication innerAuth = super.createAuthentication(request);

        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();

        // Authorities are keyed by their authority string, so two with the same string collapse
        // into one and the later one wins.
        Map<String, GrantedAuthority> authorities = new HashMap<String, GrantedAuthority>(innerAuth.getAuthorities().size());
        for (GrantedAuthority sga : innerAuth.getAuthorities()) {
            authorities.put(sga.getAuthority(), sga);
        }

        // The token is always built with the default key string, whichever key the constructor
        // received.
        return new AnonymousUserAuthenticationToken(
            "key_to_identify_tokens_created_by_this_filter", innerAuth.getPrincipal(), authorities, tid, PlatformConstants.DEFAULT_ANONYMOUS_USER_ID);
    }
}
