/*
 * Sends unauthenticated requests to the login form at "/c/login" and forces HTTPS for that
 * redirect.
 */
package com.company.product.services.multitenancy.core.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component("mtLoginEntryPoint")
public class LoginEntryPoint extends LoginUrlAuthenticationEntryPoint
{
	private static final String LOGIN_FORM_URL = "/c/login";

	public LoginEntryPoint()
	{
		super(LOGIN_FORM_URL);
		setForceHttps(true);
	}

	public LoginEntryPoint(String loginFormUrl) {
		super(loginFormUrl);
		setForceHttps(true);
	}

	/**
	 * Every request uses "/c/login", whatever loginFormUrl the constructor received.
	 */
	@Override
	protected String determineUrlToUseForThisRequest(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException exception) {
        return LOGIN_FORM_URL;
	}
	
	
}
