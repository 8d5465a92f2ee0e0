/*
 * Registers the AlerterMSPConnection bean, an alerter writing through the MSPConnection logger
 * plus the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterMSPConnection")
public class MSPConnectionAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("MSPConnection");
	}

}
