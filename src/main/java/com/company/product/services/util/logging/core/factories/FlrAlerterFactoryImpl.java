/*
 * Registers the AlerterFlr bean, an alerter writing through the Flr logger plus the Exception
 * logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterFlr")
public class FlrAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Flr");
	}

}
