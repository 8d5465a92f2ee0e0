/*
 * Registers the AlerterTenantDiscovery bean, an alerter writing through the TenantDiscovery logger
 * plus the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterTenantDiscovery")
public class TenantDiscoveryAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("TenantDiscovery");
	}

}
