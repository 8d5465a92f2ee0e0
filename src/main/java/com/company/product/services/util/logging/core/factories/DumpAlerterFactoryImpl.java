/*
 * Registers the AlerterDump bean, an alerter writing through the Dump logger plus the Exception
 * logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterDump")
public class DumpAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Dump");
	}

}
