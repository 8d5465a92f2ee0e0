/*
 * Runs after authentication and first makes sure the request has a tenant identifier and the
 * stored account has a tenant. It then checks requests for non-public URIs from non-master
 * accounts. If the account does not belong to the request's tenant, the request is redirected to
 * that account's own login page or entry point. In multitenancy mode, logged-in users on the
 * master tenant are denied the main and job editor views. The thread's tenant identifier is
 * cleared in the finally block once the chain returns or fails.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;

import java.io.IOException;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter should be used after the authentication was performed.
 * Sets up the tenant identifier based on the authenticated user, falling back to the master tenant tid when none is set.
 * Redirects requests that do not belong to the user's tenant and, in multi tenancy mode, denies master tenant access to tenant views.
 */
@Component("multitenancyPostAuthFilter")
public class MultitenancyPostAuthFilter extends GenericFilterBean {

    /**
     * Used only to log an info alert in production mode when the request already has a tenant
     * identifier.
     */
    @Autowired
    @Qualifier("AlerterWebRequest")
    private Alerter alerter;

    /**
     * Request URIs are lowercased and matched exactly against "/c/router", "/c/api", "/c/login"
     * and "/c/openapi". A subpath such as "/c/api/x" is not exempt from the tenant check.
     */
    private static final Set<String> allowAnonymousAccess = CollectionUtils.set("/c"+"/router","/c"+ "/api","/c/login","/c" + "/openApi".toLowerCase() );
    // compared against the lower cased request URI
    private static final Set<String> prohibitMasterTenantAccess = CollectionUtils.set("/c"+"/main", "/c" + "/jobEditor".toLowerCase() );


    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {

        // A null tenant identifier on this snapshot triggers the fallback below.
        BasicAccountInfo accountInfo = BasicAccountInfo.createEvenIfEmpty();
        Authentication auth =  AuthenticationInfoService.getCurrentAuth();

        // auth is cast to AccountInfoSupport here and later. The account it stores is compared
        // with the request's tenant below.
        AccountInfo storedAccountInfo = ((AccountInfoSupport)auth).getAccountInfo();

        if( accountInfo.getTenantIdentifier() == null) {
            // With no tenant on the request, the thread's tenant becomes "0". An account without a
            // tenant is replaced by one with the same user id and that tid.
            MultitenancyInfoService.setTenantIdentifier( "0" );
            // use the account info with master tid attached
            if( ! storedAccountInfo.hasTenant() ){

                ((AccountInfoSupport)auth).setAccountInfo( BasicAccountInfo.create( accountInfo.getUserId(), "0" ) );
            }

        }
        else{
            if( VersionService.isProductionMode() ) {
                alerter.l7info("servlet.filter.mt.has.tid");
            }
        }

        try{
            // Both values are read again, so the checks below see the state after the fallback
            // above.
            accountInfo = BasicAccountInfo.createEvenIfEmpty();
            storedAccountInfo = ((AccountInfoSupport)auth).getAccountInfo();
            
            HttpServletRequest httpRequest = (HttpServletRequest)request;

            if(  VersionService.isProductionMode() ) {
            }

            // Example: an account of tenant "7" sends a request whose tid is "9". It is not master
            // and does not belong to "9", so it is redirected to tenant "7" paths, such as
            // "/t/7/c/main" in multitenant mode.
            if( !allowAnonymousAccess.contains( httpRequest.getRequestURI().toLowerCase() )
                    && ! storedAccountInfo.isMasterTenant()
                    && !storedAccountInfo.belongsToTenant( accountInfo.getTenantIdentifier() )
               ){

                HttpEndpointInfo hei = HttpEndpointInfo.create( storedAccountInfo.getTenantIdentifier() );

                // for 2FA get back to the login page
                if( auth instanceof UserAuthenticationToken &&
                        ( (UserAuthenticationToken) auth ).getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING ) {
                    ((HttpServletResponse) response).sendRedirect(hei.getLoginPoint());
                    // Returning without calling the chain ends the request at the redirect.
                    return;

                }
                else {
                    ((HttpServletResponse) response).sendRedirect(hei.getEntryPoint());
                    return;
                }
            }

            // Anonymous accounts are excluded, so only logged-in master tenant users are denied
            // these URIs.
            if( MultitenancyInfoService.isMultitenancyModeEnabled() && !storedAccountInfo.isAnonymousUser() &&
                    MultitenancyInfoService.isMasterTenant() &&   prohibitMasterTenantAccess.contains( httpRequest.getRequestURI().toLowerCase() ) ){
                throw new AccessDeniedException( Lang.get("common.no.access")  );
            }

            chain.doFilter( request, response );
        }
        finally{
            // This cleanup runs after a redirect, a denial or normal completion.
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty( null );
        }
    }

}
