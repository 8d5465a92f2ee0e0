/*
 * Registers the AlerterSocketRequest bean, an alerter writing through the SocketRequest logger
 * plus the Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterSocketRequest")
public class SocketRequestAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("SocketRequest");
	}

}
