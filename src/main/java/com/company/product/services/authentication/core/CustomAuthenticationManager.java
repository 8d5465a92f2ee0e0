/*
 * Implements Spring Security's AuthenticationManager by returning the incoming Authentication
 * object as is, so its principal, authorities and authenticated state are exactly those the caller
 * supplied.
 */
package com.company.product.services.authentication.core;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;

@Service
public class CustomAuthenticationManager implements AuthenticationManager {
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return authentication;
    }
}
