/*
 * Registers the AlerterWebRequest bean, an alerter writing through the WebRequest logger plus the
 * Exception logger.
 */
package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

@Component("AlerterWebRequest")
public class WebRequestAlerterFactoryImpl extends AbstractAlerterFactory {

	public Object getObject() throws Exception {
		return createAlerter("WebRequest");
	}

}
