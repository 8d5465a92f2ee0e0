/*
 * Registers the AlerterEvent bean, whose alerter writes through the plural Events logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterEvent")
public class EventAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("Events");
	}

}
