/*
 * Registers the AlerterMt bean, an alerter writing through the Mt logger plus the Exception
 * logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterMt")
public class MultitenancyAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Mt");
	}

}
