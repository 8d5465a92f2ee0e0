/*
 * Chooses where the browser goes after a successful login. A token of type UserAuthenticationToken
 * supplies the account's tenant identifier, HttpEndpointInfo.create turns it into that tenant's
 * endpoints, and the request's mode parameter picks which endpoint receives the redirect.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.ibm.icu.text.MessageFormat;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationSuccessHandler  implements AuthenticationSuccessHandler {

    @Override
    public void onAuthenticationSuccess(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final Authentication authentication
    ) throws IOException, ServletException {

        if (authentication instanceof UserAuthenticationToken) {
            final UserAuthenticationToken token = (UserAuthenticationToken) authentication;
            final String tid =  token.getAccountInfo().getTenantIdentifier();
            final HttpEndpointInfo hei = HttpEndpointInfo.create(tid);
            // Only the exact value bmr selects the alternate target; a missing mode or any other
            // value takes the entry point.
            if (request.getParameter("mode") != null && request.getParameter("mode").equals("bmr")) {
                // The incoming mpwd and infos values are URL-encoded and placed on the redirect
                // query, MessageFormat filling {0} and {1} in that order.
                response.sendRedirect(hei.getBmrPoint() +  MessageFormat.format("?mode=bmr&mpwd={0}&infos={1}", encodeParam(request.getParameter("mpwd")), encodeParam(request.getParameter("infos"))));
                return;
            } else {
                response.sendRedirect(hei.getEntryPoint());
            }
            return;
        }
    }

    /**
     * A null value is passed through as null; otherwise the value is percent-encoded as UTF-8, so
     * a space becomes + and & becomes %26.
     */
    private static String encodeParam(final String value) throws IOException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }
}
