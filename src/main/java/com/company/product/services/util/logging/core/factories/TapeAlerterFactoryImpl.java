/*
 * Registers the AlerterTape bean, an alerter writing through the Tape logger plus the Exception
 * logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterTape")
public class TapeAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Tape");
	}

}
