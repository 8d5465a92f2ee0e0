/*
 * Serves tenant-prefixed paths by splitting the path info "/{tid}/{rest}" into a tenant id and a
 * remaining path. It checks the tenant, then forwards the remaining path within the application
 * with that tenant id set on the thread. GET and POST both go through processRequest. A disabled
 * tenant reaches only static resources, and in multitenant mode root and index requests are
 * redirected to login. WEB-INF and META-INF paths get a 404.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.version.VersionService;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.AccessDeniedException;

/**
 * Servlet takes the tenant id from the request path '/{tid}/...' and forwards the remaining path with that tenant id set
 */
public class MultitenancyServlet extends HttpServlet {


    public final void doGet( HttpServletRequest aRequest, HttpServletResponse aResponse ) throws ServletException, IOException{
        processRequest( aRequest, aResponse );
    }


    public final void doPost( HttpServletRequest aRequest, HttpServletResponse aResponse ) throws ServletException, IOException{
        processRequest( aRequest, aResponse );
    }


    protected void processRequest( HttpServletRequest aRequest, HttpServletResponse aResponse ) throws ServletException, IOException{

        String localPath = aRequest.getPathInfo();
        // Example: path info "/42/c/main" gives firstSlash 0 and secondSlash 3. The tenant id is
        // then "42" and the remaining path is "/c/main".
        int firstSlash = localPath.indexOf("/");
        int secondSlash = localPath.indexOf("/", firstSlash+1);

        String candidateTenantId = localPath.substring(firstSlash+1, secondSlash);
        // The remaining path keeps its leading slash, which the checks below and the dispatcher
        // rely on.
        String candidatePath = StringUtils.substring(localPath, secondSlash);


        // Path info "//c/main" yields an empty id and is denied.
        if( candidateTenantId.isEmpty() ){
            throw new AccessDeniedException( Lang.get("servlet.filter.mt.no.tid") );
        }

        // A disabled master tenant is denied outright. Any other disabled tenant can still load
        // "/c/static" resources and is otherwise redirected to "/c/login".
        if( ! MultitenancyInfoService.isEnabled( candidateTenantId ) ) {

            if( MultitenancyInfoService.isMasterTenant( candidateTenantId) ) {
                throw new AccessDeniedException( Lang.get("servlet.filter.mt.no.tenant") );
            }

            // must have the candidate path accessible by hitting /t/<tid>/c/static/...
            if (!candidatePath.startsWith("/c/static"))  {
                HttpEndpointInfo hei = HttpEndpointInfo.create( candidateTenantId );
                aResponse.sendRedirect(hei.getLoginPoint());
                return;
            }

        }

        // in multitenant mode, redirect hits for / to the login
        if( VersionService.isMultitenantMode() && (candidatePath.equals("/") || "/index.jsp".equals( candidatePath ) )  ){
            HttpEndpointInfo hei = HttpEndpointInfo.create( candidateTenantId );
            aResponse.sendRedirect(hei.getLoginPoint() );
            return;
        }

        // resources under WEB-INF and META-INF are never served through this servlet
        if( StringUtils.startsWithIgnoreCase( candidatePath + "/", "/WEB-INF/" )
                || StringUtils.startsWithIgnoreCase( candidatePath + "/", "/META-INF/" ) ){
            aResponse.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }

        // The tenant is set only after every check passes. It is cleared in finally, so the thread
        // does not keep it after the forward returns or throws.
        MultitenancyInfoService.setTenantIdentifier(candidateTenantId);
        try{
            RequestDispatcher dispatcher = aRequest.getRequestDispatcher(candidatePath);
            dispatcher.forward(aRequest, aResponse);
        }
        finally{
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty( null );
        }
    }
}
