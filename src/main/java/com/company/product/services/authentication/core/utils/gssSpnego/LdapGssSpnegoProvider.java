/*
 * Security provider that maps the SASL mechanism name GSS-SPNEGO to a client factory class, so
 * that once the provider is installed, Sasl.createSaslClient can find a factory for that
 * mechanism.
 */
package com.company.product.services.authentication.core.utils.gssSpnego;

import java.security.Provider;

public class LdapGssSpnegoProvider extends Provider {

	public static final String GSS_SPNEGO = "GSS-SPNEGO";

	public LdapGssSpnegoProvider() {
        super("LdapGssSpnegoProvider", 1.0, "Provider for ldap GSS-SPNENO authentication");
        put("SaslClientFactory." + GSS_SPNEGO,
                "com.company.product.services.authentication.core.utils.gssSpnego.GssSpnegoClientFactory");
    }
	
}
