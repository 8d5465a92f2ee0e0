/*
 * Registers the AlerterIct bean, an alerter writing through the Ict logger plus the Exception
 * logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterIct")
public class IctAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Ict");
	}

}
