/*
 * Registers the AlerterDiscovery bean, whose alerter writes to the Inventory logger, not one named
 * Discovery.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterDiscovery")
public class DiscoveryAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Inventory");
	}

}
